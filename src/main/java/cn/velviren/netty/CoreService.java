/*
 * Keeps a TCP connection to Settings.host and Settings.port open with RxNetty. Text from a
 * registered message handler is sent out, and each received buffer is decoded to a string and
 * passed to the ServiceController's message listeners. A start command registers the send handler
 * and the reconnector, then startConnection subscribes to connect on the io scheduler. Connect's
 * callback stores the connection and announces CONNECTED, and the connect subscriber then attaches
 * one receive subscriber to the input. Missing network, connect or receive errors, and broken
 * links found by checkConnection all lead to scheduleReconnect, which arms a single timer whose
 * expiry closes the old connection and starts again. The connection, the three subscribers and the
 * retry delay are shared between these callbacks, which run on different threads.
 */
package cn.velviren.netty;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.reactivex.netty.RxNetty;
import io.reactivex.netty.channel.ObservableConnection;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import cn.velviren.netty.netStatus.ConnectionStatus;
import cn.velviren.netty.netStatus.NetworkChecker;
import cn.velviren.netty.pipeline.CorePipelineConfigurator;
import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class CoreService extends Service {

    private PowerManager.WakeLock wakeLock;
    /**
     * The live connection. It is null before the first connect and between onTimer clearing it and
     * the next successful connect. Connect's callback and the timer write it, and the send and
     * receive paths read it.
     */
    ObservableConnection<ByteBuf, ByteBuf> connection;
    private Subscriber<Boolean> connectSubscription;
    private Subscriber<ByteBuf> receiveSubscription;
    private Subscriber<Long> reconnectSubscription;
    /**
     * Seconds to wait before the next attempt. Each successful connect resets it to 3, while
     * connect failures and a missing network raise it by 3 up to 30. It is read whenever a timer
     * is armed.
     */
    private int retryDelay = 3;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "netty:core");
        // The lock is not reference-counted, so the single release in onDestroy drops it. The
        // one-second timeout limits how long the CPU is kept awake after creation.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(1000);

    }

    /**
     * Each start command calls this again, registering a fresh send handler and reconnector with
     * the ServiceController singleton.
     */
    void setupListeners() {
        ServiceController.getInstance().setMessageListener(new MessageListener() {

            @Override
            public void onMessage(String message) {
                if (ServiceController.getInstance().stopped) {
                    return;
                }
                // checkConnection may arm a reconnect, but the write below still goes to the
                // current connection if one exists. A newline is appended to mark the end of each
                // message.
                checkConnection();
                Observable<Void> observable = writeMessage(message + "\n");
                // Null means there is no connection yet, so the message is lost. A failed write is
                // only printed and is not retried.
                if (observable != null) {
                    observable.subscribe(new Subscriber<Void>() {

                        @Override
                        public void onNext(Void t) {
                            onWritten(t);
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onCompleted() {

                        }

                        public void onWritten(Void v) {

                        }
                    });
                }
            }
        });


        registerReconnector();
    }

    private void checkConnection() {
        // A channel that is not writable, with its outbound buffer above Netty's high-water mark,
        // also counts as broken. While a connect attempt is under way (its subscriber live, no
        // connection yet) no timer is armed, or it would close the fresh connection.
        if (connection == null && connectSubscription != null && !connectSubscription.isUnsubscribed()) {
            return;
        }
        if (connection == null || connection.getChannel() == null || !connection.getChannel().isActive() || !connection.getChannel().isWritable()) {
            scheduleReconnect();
        }
    }

    void registerReconnector() {
        // A reconnect request from elsewhere goes through the same check as a send. It arms a
        // timer only when the link is missing, inactive or not writable and no connect attempt is
        // under way.
        ServiceController.getInstance().setReconnector(new Reconnector() {
            @Override
            public void reconnect() {
                checkConnection();
            }

        });
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command re-registers the handlers and begins a new connect attempt, and the
        // foreground notification is posted after the attempt has started. START_NOT_STICKY means
        // the system does not restart the service after killing it.
        setupListeners();
        startConnection();
        if (Settings.foreground) {
            startForeground(Settings.notificationId, createNotification("正在运行"));
        }
        return START_NOT_STICKY;
    }

    private Notification createNotification(String message) {
        String CHANNEL_ID = "" + getPackageName().hashCode();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int id = getResources().getIdentifier("app_name", "string", getPackageName());
        NotificationCompat.Builder build;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This channel is created with high importance and the notification is not ongoing,
            // yet it uses the same channel id string as the other services.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, getString(id), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(mChannel);
            build = new NotificationCompat.Builder(this, CHANNEL_ID);
        } else {
            build = new NotificationCompat.Builder(this, CHANNEL_ID);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            build.setShowWhen(true);
        build.setOngoing(false);
        build.setSmallIcon(getResources().getIdentifier("ic_launcher", "mipmap", getPackageName()));
        build.setContentText(message);
        build.setContentTitle(getString(id));
        String action = getPackageName() + ".ACTION.NOTIFICATION.CLICK";
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, new Intent(action), PendingIntent.FLAG_UPDATE_CURRENT);
        build.setContentIntent(contentIntent);
        return build.build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sends and reconnect calls stop reaching this service, so the close below, whose
        // DISCONNECTED leads to a reconnect call, cannot arm a timer here again.
        ServiceController.getInstance().setMessageListener(null);
        ServiceController.getInstance().setReconnector(null);
        // The subscribers are cut off before the connection is closed, so callbacks raised by the
        // close no longer reach them.
        if (connectSubscription != null && !connectSubscription.isUnsubscribed()) {
            connectSubscription.unsubscribe();
        }
        if (receiveSubscription != null && !receiveSubscription.isUnsubscribed()) {
            receiveSubscription.unsubscribe();
        }
        if (reconnectSubscription != null && !reconnectSubscription.isUnsubscribed()) {
            reconnectSubscription.unsubscribe();
        }
        if (connection != null) {
            connection.close();
        }
        if (Settings.foreground) {
            stopForeground(true);
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    protected ConnectionStatus status = null;

    private void startConnection() {
        //检查是否有有效的网络连接
        if (NetworkChecker.isNetworkAvailable(this)) {
            // The connect runs by subscribeOn on the io scheduler, so this call returns at once
            // and the outcome arrives through connectSubscription.
            notifyState(ConnectionState.CONNECTING);
            createConnectSubscriber();
            connect(Settings.host, Settings.port).subscribeOn(Schedulers.io()).subscribe(connectSubscription);
        } else {
            // The delay grows before the wait. From the starting value of 3, the first offline
            // check waits 6 seconds, then 9, and so on.
            increaseRetryDelay();
            scheduleReconnect();
        }
    }

    private void createConnectSubscriber() {
        // Only the latest attempt's subscriber is kept. An earlier one that is still subscribed is
        // cancelled first, so its result or error is no longer acted on.
        if (connectSubscription != null) {
            if (!connectSubscription.isUnsubscribed()) {
                connectSubscription.unsubscribe();
            }
            connectSubscription = null;
        }
        connectSubscription = new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // A failed connect grows the delay, so repeated failures wait 6, 9, 12 and more
                // seconds, up to 30.
                e.printStackTrace();
                increaseRetryDelay();
                scheduleReconnect();
            }

            @Override
            public void onNext(Boolean s) {
                onConnected(s);
            }

            // Relies on connect having set connection before emitting. The receive subscriber is
            // replaced so that only one reader is attached.
            public void onConnected(Boolean b) {
                Observable<ByteBuf> input = getInput();
                if (input != null) {
                    if (receiveSubscription != null) {
                        if (!receiveSubscription.isUnsubscribed()) {
                            receiveSubscription.unsubscribe();
                        }
                        receiveSubscription = null;
                    }
                    createReceiveSubscriber();
                    input.subscribe(receiveSubscription);
                }
            }
        };
    }

    /**
     * Adds 3 seconds and clamps at 30. From 27 the result is 30; from 30 it becomes 33 and is
     * clamped back to 30.
     */
    private void increaseRetryDelay() {
        retryDelay += 3;
        if (retryDelay >= 30) {
            retryDelay = 30;
        }
    }

    private void createReceiveSubscriber() {
        receiveSubscription = new Subscriber<ByteBuf>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // A receive error retries at the current delay without growing it. Completion of
                // the input schedules nothing.
                scheduleReconnect();
            }

            @Override
            public void onNext(ByteBuf buf) {
                onData(buf);
            }

            public void onData(ByteBuf buf) {
                // toString leaves the buffer's reader index where it was, so the same bytes can be
                // decoded a second time below. Each buffer the input emits is handed on as one
                // message.
                String message = buf.toString(Charset.forName("utf-8"));
                if (Settings.debug) {
                    Log.e("netty", "--receive--message--->" + message);
                }
                // Fall back to GBK when the payload is not valid UTF-8
                if (message.contains("\uFFFD")) {
                    message = buf.toString(Charset.forName("gbk"));
                }
                // The listener list is copied before dispatch, so a listener may change the list
                // during the loop. Null entries are skipped.
                ArrayList<MessageListener> listeners = ServiceController.getInstance().getMessageListeners();
                if (listeners != null) {
                    ArrayList<MessageListener> list = new ArrayList<>(listeners);
                    for (MessageListener obj : list) {
                        if (obj != null) {
                            obj.onMessage(message);
                        }
                    }
                }
            }
        };
    }

    /**
     * While a timer is pending, further calls arm no other one, so reconnectSubscription holds the
     * only timer. onTimer unsubscribes it first, so the retry it leads to can arm the next one.
     */
    private void scheduleReconnect() {
        if (ServiceController.getInstance().stopped) {
            return;
        }
        if (reconnectSubscription != null && !reconnectSubscription.isUnsubscribed()) {
            return;
        }
        reconnectSubscription = new Subscriber<Long>() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Long aLong) {
                onTimer(aLong);
            }

            public void onTimer(Long aLong) {
                unsubscribe();
                // Checked again because stop may have been requested during the wait.
                if (ServiceController.getInstance().stopped) {
                    return;
                }
                // The stale connection is closed and cleared, so connection stays null until
                // connect sets the new one.
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                startConnection();
            }
        };

        // WAITING is announced when the timer is armed. retryDelay is read at this point, so a
        // later change does not alter a pending wait. The timer emits once.
        notifyState(ConnectionState.WAITING);
        Observable.timer(retryDelay, TimeUnit.SECONDS).subscribe(reconnectSubscription);
    }


    public Observable<Boolean> connect(String address, int port) {
        // A new TCP client with a fresh CorePipelineConfigurator is built for each attempt.
        return RxNetty.createTcpClient(address, port, new CorePipelineConfigurator()).connect().flatMap(new Func1<ObservableConnection<ByteBuf, ByteBuf>, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(ObservableConnection<ByteBuf, ByteBuf> newConnection) {
                // The backoff is reset and the connection published before CONNECTED is announced,
                // so state listeners can send right away. The one it replaces, after a second start
                // command, is closed.
                retryDelay = 3;
                ObservableConnection<ByteBuf, ByteBuf> previous = connection;
                connection = newConnection;
                if (previous != null) {
                    previous.close();
                }
                notifyState(ConnectionState.CONNECTED);
                // The inner Observable emits a single true and never calls onCompleted.
                // connectSubscription therefore stays subscribed while this connection is in use,
                // until a later attempt or onDestroy cancels it.
                return Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        emitTrue(subscriber);
                    }

                    public void emitTrue(Subscriber<? super Boolean> subscriber) {
                        subscriber.onNext(true);
                    }
                });

            }
        });
    }

    /**
     * Listeners run on whichever thread reports the change, such as a timer or the connect
     * callback, so they may run off the main thread. The copy protects the loop against changes to
     * the list.
     */
    private void notifyState(ConnectionState state) {
        ArrayList<StateListener> listeners = ServiceController.getInstance().getStateListeners();
        if (listeners != null) {
            ArrayList<StateListener> list = new ArrayList<>(listeners);
            for (StateListener obj : list) {
                if (obj != null) {
                    obj.onStateChanged(state);
                }
            }
        }
    }

    /**
     * Returns null before the first connection and after onTimer clears it, so callers test for
     * null.
     */
    public Observable<ByteBuf> getInput() {
        if (connection != null) {
            return connection.getInput();
        }
        return null;
    }

    /**
     * The string is encoded with String.getBytes(), which uses the platform default charset. The
     * returned Observable reports whether the write and flush succeeded. Returns null when no
     * connection exists.
     */
    public Observable<Void> writeMessage(String message) {
        if (connection != null) {
            return connection.writeBytesAndFlush(message.getBytes());
        }
        return null;
    }
}
