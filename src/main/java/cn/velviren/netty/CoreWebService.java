/*
 * Keeps a WebSocket connection to Settings.webSocketUrl open with RxNetty. Each message from a
 * registered handler is sent as a text frame, and received text frames are decoded to strings and
 * passed to the ServiceController's message listeners. The cycle runs in order: startConnection
 * subscribes to connect on the io scheduler, connect's callback publishes the connection, and the
 * connect subscriber attaches the reader. Errors or broken links arm a timer that closes the old
 * connection and starts over. A state field records CONNECTING, CONNECTED, WAITING or DISCONNECTED
 * and decides whether checkConnection and scheduleReconnect may arm a timer. In foreground mode
 * each start command also binds BootService briefly.
 */
package cn.velviren.netty;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.reactivex.netty.RxNetty;
import io.reactivex.netty.channel.ObservableConnection;
import io.reactivex.netty.metrics.MetricEventsSubject;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import cn.velviren.netty.netStatus.NetworkChecker;
import cn.velviren.netty.pipeline.WebSocketPipelineConfigurator;
import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class CoreWebService extends Service {

    private PowerManager.WakeLock wakeLock;
    ObservableConnection<WebSocketFrame, WebSocketFrame> connection;
    private Subscriber<Boolean> connectSubscription;
    /**
     * The last state this service recorded. WAITING blocks further timers until onTimer's restart
     * replaces it. CONNECTING with no connection makes checkConnection skip the reconnect.
     */
    private ConnectionState state;
    private Subscriber<WebSocketFrame> receiveSubscription;
    private Subscriber<Long> reconnectSubscription;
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
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "netty:web_core");
        // The lock is not reference-counted and has a one-second timeout, so the single release in
        // onDestroy drops it.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(1000);

    }

    void setupListeners() {
        ServiceController.getInstance().setMessageListener(new MessageListener() {

            @Override
            public void onMessage(String message) {
                if (ServiceController.getInstance().stopped) {
                    return;
                }
                // The connection is logged along with the message, so debug output shows whether a
                // send was attempted with no connection.
                if (Settings.debug) {
                    Log.e("netty", "-------send--message->" + message);
                    Log.e("netty", "----send channel--->" + connection);
                }
                // A broken link only arms a reconnect. The message is still sent on the current
                // connection if one exists, and a failed send is only logged in debug mode.
                checkConnection();
                Observable<Void> observable = sendMessage(message);
                if (observable != null) {
                    observable.subscribe(new Subscriber<Void>() {

                        @Override
                        public void onNext(Void t) {
                            onWritten(t);
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (Settings.debug) {
                                Log.e("netty", "-------send--error->" + e.getMessage());
                                e.printStackTrace();
                            }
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
        // While a connect attempt is under way no timer is armed, or it would close the fresh
        // connection.
        if (state == ConnectionState.CONNECTING && connection == null) {
            return;
        }
        if (connection == null || connection.getChannel() == null || !connection.getChannel().isActive() || !connection.getChannel().isWritable()) {
            scheduleReconnect();
        }
    }

    void registerReconnector() {
        // Outside reconnect requests go through the same check as a send, so a timer is armed only
        // for a missing, inactive or unwritable link.
        ServiceController.getInstance().setReconnector(new Reconnector() {
            @Override
            public void reconnect() {
                checkConnection();
            }

        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command re-registers the handlers and begins a new connect attempt.
        // START_NOT_STICKY means the system does not restart the service after killing it.
        setupListeners();
        startConnection();
        if (Settings.foreground) {
            startForeground(Settings.notificationId, createNotification("正在运行"));
            // BIND_AUTO_CREATE creates BootService if it is not running, and its onCreate then
            // posts its own foreground notification under the same Settings.notificationId. The
            // binding is dropped as soon as the binder arrives. After that, BootService is
            // destroyed and its onDestroy calls stopForeground(true), unless something else keeps
            // it alive. A new binding is made on every start command.
            bindService(new Intent(this, BootService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Only the expected local binder type leads to the unbind; any other binder
                    // leaves the binding in place.
                    if (service instanceof BootService.LocalBinder) {
                        unbindService(this);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
        }
        return START_NOT_STICKY;
    }

    private Notification createNotification(String message) {
        String CHANNEL_ID = "" + getPackageName().hashCode();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int id = getResources().getIdentifier("app_name", "string", getPackageName());
        NotificationCompat.Builder build;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, getString(id), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
            build = new NotificationCompat.Builder(this, CHANNEL_ID);
        } else {
            build = new NotificationCompat.Builder(this, CHANNEL_ID);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            build.setShowWhen(true);
        build.setOngoing(true);
        build.setSmallIcon(getResources().getIdentifier("ic_launcher", "mipmap", getPackageName()));

        build.setContentText(message);
        // getIdentifier returns 0 when the app has no app_name string, and in that case a fixed
        // title is used.
        if (id != 0) {
            build.setContentTitle(getString(id));
        } else {
            build.setContentTitle("Core");
        }
        String action = getPackageName() + ".ACTION.NOTIFICATION.CLICK";
        // Tapping sends a broadcast with this package-scoped action. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses a single PendingIntent.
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
        // The subscribers are cut off before the close, so its callbacks no longer reach them.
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

    private void startConnection() {
        //检查是否有有效的网络连接
        if (NetworkChecker.isNetworkAvailable(this)) {
            // CONNECTING is announced and then recorded. It stays in place until connect's
            // callback sets CONNECTED or a failure's scheduleReconnect sets WAITING.
            notifyState(ConnectionState.CONNECTING);
            state = ConnectionState.CONNECTING;
            createConnectSubscriber();
            connect(Settings.webSocketUrl).subscribeOn(Schedulers.io()).subscribe(connectSubscription);
        } else {
            // onTimer leaves state at WAITING. Without this assignment the guard in
            // scheduleReconnect would refuse the next timer. The delay grows first, so an offline
            // start waits 6 seconds on its first retry.
            state = ConnectionState.DISCONNECTED;
            increaseRetryDelay();
            scheduleReconnect();
        }
    }

    private void increaseRetryDelay() {
        retryDelay += 3;
        if (retryDelay >= 30) {
            retryDelay = 30;
        }
    }

    private void createConnectSubscriber() {
        // Only the latest attempt's subscriber is kept; an earlier one still subscribed is
        // cancelled so its outcome is ignored.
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
                if (Settings.debug) {
                    Log.e("netty", "--connect-error->" + e.getMessage());
                }
                e.printStackTrace();
                // A failed connect grows the delay. The state stays CONNECTING until
                // scheduleReconnect sets WAITING.
                increaseRetryDelay();
                scheduleReconnect();
            }

            @Override
            public void onNext(Boolean s) {
                onConnected(s);
            }

            public void onConnected(Boolean b) {
                // This relies on connect having set connection before true is emitted. The
                // previous reader is cancelled so that only one is attached.
                Observable<WebSocketFrame> input = getInput();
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

    private void createReceiveSubscriber() {
        receiveSubscription = new Subscriber<WebSocketFrame>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if (Settings.debug) {
                    Log.e("netty", "--receive-error->" + e.getMessage());
                }
                e.printStackTrace();
                // A receive error retries at the current delay without growing it.
                scheduleReconnect();
            }

            @Override
            public void onNext(WebSocketFrame frame) {
                onFrame(frame);
            }

            public void onFrame(WebSocketFrame frame) {
                if (Settings.debug) {
                    Log.e("netty", "--receive--message--->" + frame);
                }
                // Only text frames reach the listeners; other frame types are dropped after the
                // debug log. toString does not move the reader index, so the content can be
                // decoded a second time.
                if (frame instanceof TextWebSocketFrame) {
                    String message = frame.content().toString(Charset.forName("utf-8"));
                    // Fall back to GBK when the payload is not valid UTF-8
                    if (message.contains("\uFFFD")) {
                        message = frame.content().toString(Charset.forName("gbk"));
                    }
                    // The listener list is copied so a listener may change it during dispatch;
                    // null entries are skipped.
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
            }
        };
    }

    private void scheduleReconnect() {
        if (ServiceController.getInstance().stopped) {
            return;
        }
        // The state field acts as the single-timer guard. WAITING stays set until onTimer's
        // startConnection moves it to CONNECTING or DISCONNECTED, so calls made during a wait arm
        // nothing.
        if (state == ConnectionState.WAITING) {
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
                // The stale connection is closed and cleared before the stopped check, so it is
                // released even when no new attempt follows.
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                if (ServiceController.getInstance().stopped) {
                    return;
                }
                startConnection();
            }
        };

        // WAITING is announced and then recorded. retryDelay is read at this point, and the timer
        // emits once after that many seconds.
        notifyState(ConnectionState.WAITING);
        state = ConnectionState.WAITING;
        Observable.timer(retryDelay, TimeUnit.SECONDS).subscribe(reconnectSubscription);
    }

    public Observable<Boolean> connect(String url) {
        URI uri;
        // A null URL becomes an empty URI, whose host is null.
        if (url == null) {
            uri = URI.create("");
        } else {
            uri = URI.create(url);
        }
        String address = uri.getHost();
        // A URL without a port takes its scheme's, as the handshake does: 443 for wss, else 80.
        int port = uri.getPort() != -1 ? uri.getPort() : "wss".equals(uri.getScheme()) ? 443 : 80;
        if (Settings.debug) {
            System.err.println(url);
        }
        // A fresh TCP client and pipeline configurator are built for each attempt. The client gets
        // only host and port, while the configurator gets the whole URI.
        return RxNetty.createTcpClient(address, port,
                new WebSocketPipelineConfigurator(uri, WebSocketVersion.V13, null, true, Integer.MAX_VALUE, false,
                new MetricEventsSubject<>())).connect().flatMap(new Func1<ObservableConnection<WebSocketFrame, WebSocketFrame>, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(ObservableConnection<WebSocketFrame, WebSocketFrame> newConnection) {
                // The backoff is reset, the new connection published and the one it replaces
                // closed. CONNECTED is then recorded before it is announced, so listeners that
                // send in response see both the connection and the state.
                retryDelay = 3;
                ObservableConnection<WebSocketFrame, WebSocketFrame> previous = connection;
                connection = newConnection;
                if (previous != null) {
                    previous.close();
                }
                if (Settings.debug) {
                    Log.e("netty", "----mConnection--->" + connection);
                }
                state = ConnectionState.CONNECTED;
                notifyState(ConnectionState.CONNECTED);
                // The inner Observable emits a single true and never completes, so
                // connectSubscription stays subscribed until a later attempt or onDestroy cancels
                // it.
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
     * Returns null before the first connection and after onTimer clears it.
     */
    public Observable<WebSocketFrame> getInput() {
        if (connection != null) {
            return connection.getInput();
        }
        return null;
    }

    /**
     * Each message goes out as a single text frame with no newline added. Returns null when no
     * connection exists, and the message is then dropped.
     */
    public Observable<Void> sendMessage(String message) {
        if (connection != null) {
            return connection.writeAndFlush(new TextWebSocketFrame(message));
        }
        return null;
    }

    /**
     * Listeners run on whichever thread reports the change, such as a timer or the connect
     * callback. The copy protects the loop against changes to the list.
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
}
