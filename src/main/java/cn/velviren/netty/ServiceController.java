/*
 * Process-wide entry point for the connection library, reached through the holder-backed singleton
 * returned by getInstance. init keeps the application context and copies ServiceOptions into the
 * static Settings that JobService and the services read. The start and stop methods drive
 * JobService and the chosen core service through Intents. The public stopped flag tells the
 * pipeline handlers whether a channel close is expected. Listener lists, the single message
 * listener and the reconnector are held here for the services and handlers to call back into.
 */
package cn.velviren.netty;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;

public class ServiceController {

    /**
     * Application context set by init; while it is null, every start and stop method returns
     * without doing anything.
     */
    private Context context;
    /**
     * Set by the stop methods and cleared by the restart methods; LengthFrameDecoder and
     * WebSocketHandler skip DISCONNECTED notifications while it is true.
     */
    public boolean stopped = false;
    public boolean debug = false;

    private ArrayList<MessageListener> messageListeners;
    private ArrayList<StateListener> stateListeners;

    private MessageListener messageListener;
    private Reconnector reconnector;

    private PipelineInitializer pipelineInitializer;

    public void init(Context context, ServiceOptions options) {
        // The application context is kept rather than the caller's, so the singleton does not hold
        // onto an Activity.
        this.context = context.getApplicationContext();
        if (options != null) {
            applyOptions(options);
        }
    }

    public void applyOptions(ServiceOptions options) {
        if (options != null) {
            Settings.foreground = options.isForeground();
            Settings.host = options.getHost();
            Settings.port = options.getPort();
            Settings.secure = options.isSecure();
            Settings.debug = this.debug = options.isSecure();

            // Web mode stores the name as the web service name and leaves retryCount untouched;
            // otherwise retryCount is stored and the name becomes the core service name.
            if (options.isWebEnabled()) {
                Settings.mode = 1;
                Settings.webServiceName = options.getName();
            }
            else {
                Settings.mode = 0;
                Settings.retryCount = options.getRetryCount();
                Settings.coreServiceName = options.getName();
            }
        }
    }

    /**
     * InstanceHolder is initialized only on first access, so the instance is created lazily, and
     * the JVM's class initialization makes that creation happen exactly once across threads.
     */
    public static ServiceController getInstance() {
        return InstanceHolder.instance;
    }

    ArrayList<MessageListener> getMessageListeners() {
        return messageListeners;
    }

    /**
     * Returns the live list, or null before the first addStateListener; callers iterate a copy so
     * listeners can remove themselves during a callback.
     */
    public ArrayList<StateListener> getStateListeners() {
        return stateListeners;
    }

    /**
     * The list is created on first add; null and already-present listeners (by equals) are
     * ignored, so adding twice still delivers once.
     */
    public void addMessageListener(MessageListener messageListener) {
        if (messageListeners == null) {
            messageListeners = new ArrayList<MessageListener>();
        }
        if (messageListener != null && !messageListeners.contains(messageListener)) {
            messageListeners.add(messageListener);
        }
    }

    public void addStateListener(StateListener stateListener) {
        if (stateListeners == null) {
            stateListeners = new ArrayList<StateListener>();
        }
        if (stateListener != null && !stateListeners.contains(stateListener)) {
            stateListeners.add(stateListener);
        }
    }

    /**
     * Removing is a no-op when no list exists yet or the listener is absent.
     */
    public void removeStateListener(StateListener stateListener) {
        if (stateListeners == null) {
            return;
        }
        if (stateListener != null && stateListeners.contains(stateListener)) {
            stateListeners.remove(stateListener);
        }
    }

    public void removeMessageListener(MessageListener messageListener) {
        if (messageListeners == null) {
            return;
        }
        if (messageListener != null && messageListeners.contains(messageListener)) {
            messageListeners.remove(messageListener);
        }
    }

    void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    /**
     * Delivers only to the single listener set through setMessageListener, not to the
     * messageListeners list; with none set the message is dropped.
     */
    public void dispatchMessage(String msg) {
        if (messageListener != null) {
            messageListener.onMessage(msg);
        }
    }

    void setReconnector(Reconnector reconnector) {
        this.reconnector = reconnector;
    }

    /**
     * Does nothing until a Reconnector has been registered through setReconnector.
     */
    public void reconnect() {
        if (reconnector != null) {
            reconnector.reconnect();
        }
    }

    /**
     * When not already stopped, the running JobService and CoreService are stopped first; then
     * stopped is cleared and JobService is started again, and its onStartCommand starts
     * CoreService if the task check passes. JobScheduler needs API 21, so below that CoreService
     * is started directly.
     */
    public void restartCoreService() {
        if (context == null) {
            return;
        }

        if (!stopped) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Intent jobService = new Intent(getContext(), JobService.class);
                    context.stopService(jobService);

                    Intent coreService = new Intent(context, CoreService.class);
                    context.stopService(coreService);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                Intent coreService = new Intent(context, CoreService.class);
                context.stopService(coreService);
            }
        }

        // Cleared before starting, so a later close of the new connection is reported to state
        // listeners again.
        stopped = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Intent jobService = new Intent(getContext(), JobService.class);
                context.startService(jobService);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Intent coreService = new Intent(context, CoreService.class);
            context.startService(coreService);
        }
    }

    /**
     * Same sequence as restartCoreService but for CoreWebService; JobService picks the web service
     * only if Settings.mode is 1.
     */
    public void restartCoreWebService() {
        if (context == null) {
            return;
        }

        if (!stopped) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Intent jobService = new Intent(getContext(), JobService.class);
                    context.stopService(jobService);

                    Intent coreWebService = new Intent(context, CoreWebService.class);
                    context.stopService(coreWebService);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                Intent coreWebService = new Intent(context, CoreWebService.class);
                context.stopService(coreWebService);
            }
        }

        stopped = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Intent jobService = new Intent(getContext(), JobService.class);
                context.startService(jobService);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Intent coreWebService = new Intent(context, CoreWebService.class);
            context.startService(coreWebService);
        }
    }

    /**
     * stopped is set before anything is stopped, so the channel closes that follow do not raise
     * DISCONNECTED.
     */
    public void stopCoreService() {
        if (context == null) {
            return;
        }

        stopped = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                JobScheduler mJobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // Recomputes the ID that JobService scheduled under, so the periodic job is
                // cancelled and cannot start the service again.
                int mId = context.getPackageName().hashCode();//Job ID
                if (mJobScheduler != null) {
                    mJobScheduler.cancel(mId);
                }

                Intent jobService = new Intent(context, JobService.class);
                context.stopService(jobService);

                Intent coreService = new Intent(context, CoreService.class);
                context.stopService(coreService);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Intent coreService = new Intent(context, CoreService.class);
            context.stopService(coreService);
        }
    }

    /**
     * Mirror of stopCoreService for CoreWebService, with the same job cancellation.
     */
    public void stopCoreWebService() {
        if (context == null) {
            return;
        }

        stopped = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                JobScheduler mJobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                int mId = context.getPackageName().hashCode();//Job ID
                if (mJobScheduler != null) {
                    mJobScheduler.cancel(mId);
                }

                Intent jobService = new Intent(context, JobService.class);
                context.stopService(jobService);

                Intent coreWebService = new Intent(context, CoreWebService.class);
                context.stopService(coreWebService);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Intent coreWebService = new Intent(context, CoreWebService.class);
            context.stopService(coreWebService);
        }
    }

    public void setPipelineInitializer(PipelineInitializer pipelineInitializer) {
        this.pipelineInitializer = pipelineInitializer;
    }

    public PipelineInitializer getPipelineInitializer() {
        return this.pipelineInitializer;
    }

    private Context getContext() {
        return this.context;
    }

    private static final class InstanceHolder {
        private static final ServiceController instance = new ServiceController();
    }
}
