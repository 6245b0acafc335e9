/*
 * Keeps a connection service running through a periodic JobScheduler job. onCreate schedules a
 * 60-second job keyed by the package-name hash. Each job run (onStartJob) and each explicit start
 * (onStartCommand) first checks for a task whose base activity belongs to this package, and only
 * then starts CoreService or CoreWebService according to Settings.mode. A service is started only
 * if getRunningServices does not already list it under this package. It is started in the
 * foreground on API 26+ when Settings.foreground is set. ServiceController starts and stops this
 * service and cancels the job by the same ID.
 */
package cn.velviren.netty;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobService extends android.app.job.JobService {

    private final String coreServiceName = "cn.velviren.netty.CoreService";
    private final String coreWebServiceName = "cn.velviren.netty.CoreWebService";

    @Override
    public void onCreate() {
        super.onCreate();

        scheduleJob();
    }

    public void scheduleJob() {
        try {
            JobScheduler mJobScheduler;
            // The ID is the package name's hashCode; ServiceController.stopCoreService cancels the
            // job by recomputing the same hash, so both sides must derive it identically.
            int mId = getPackageName().hashCode();//Job ID
            JobInfo.Builder mJobBuilder = new JobInfo.Builder(mId,
                    new ComponentName(getPackageName(), JobService.class.getName()));

            mJobBuilder.setPeriodic(60 * 1000);//每60秒调度运行一次

            mJobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);//任何网络都触发

            // 用户重启手机后，在android5.0及以上系统是否恢复Job调度，默认为false
            // 设为true时：当前应用必须要包含android.Manifest.permission.RECEIVE_BOOT_COMPLETED权限才能成功设置
            if (ContextCompat.checkSelfPermission(JobService.this, Manifest.permission.RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED) {
                mJobBuilder.setPersisted(true);
            }

            mJobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Scheduling with an ID already in use replaces the pending job, so repeated onCreate
            // calls keep a single job rather than piling up duplicates.
            mJobScheduler.schedule(mJobBuilder.build());

        } catch (Exception ex) {
            // Any failure while building or scheduling the job is only printed, so onCreate still
            // completes and the service can go on to start the connection service.
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // With no matching task nothing is started: the job is marked finished without a
        // reschedule and the service stops itself.
        if (!isAppInForeground(JobService.this, getPackageName())) {
            jobFinished(jobParameters, false);
            stopSelf();
            return false;
        }

        // Settings.mode is 1 when ServiceOptions had web enabled; any other value starts
        // CoreService.
        if (Settings.mode == 1) {
            startCoreWebService();
        } else {
            startCoreService();
        }

        // Starting a service is the whole job, so it is finished at once and false tells the
        // scheduler that no work continues in the background.
        jobFinished(jobParameters, false);

        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same gate and mode choice as onStartJob, reached when ServiceController calls
        // startService on this class.
        if (!isAppInForeground(JobService.this, getPackageName())) {
            stopSelf();
            return START_NOT_STICKY;
        }

        if (Settings.mode == 1) {
            startCoreWebService();
        } else {
            startCoreService();
        }

        // START_NOT_STICKY keeps the system from recreating this service after it is killed.
        return START_NOT_STICKY;
    }

    private void startCoreService() {
        if (!isServiceRunning(JobService.this, coreServiceName)) {
            // startForegroundService is used only on API 26+ with Settings.foreground set;
            // otherwise a plain startService is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  && Settings.foreground) {
                startForegroundService(new Intent(getApplicationContext(), CoreService.class));
            }
            else {
                startService(new Intent(getApplicationContext(), CoreService.class));
            }
        }
    }

    private void startCoreWebService() {
        if (!isServiceRunning(JobService.this, coreWebServiceName)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  && Settings.foreground) {
                startForegroundService(new Intent(getApplicationContext(), CoreWebService.class));
            }
            else {
                startService(new Intent(getApplicationContext(), CoreWebService.class));
            }
        }
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the scheduler not to retry a job that was stopped early.
        return false;
    }

    public boolean isServiceRunning(Context context, String ServiceName) {
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (myManager == null) {
            return false;
        }

        // Scans at most 100 running services and matches both the class name and this package, so
        // a same-named service of another app is ignored; a null manager or an empty list yields
        // false.
        List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(100);
        if (runningService.size() <= 0) {
            return false;
        }

        boolean isRunning = false;
        for (int i = 0; i < runningService.size(); i++) {
            String serviceName = runningService.get(i).service.getClassName();
            String serviceBelongPackgerName = runningService.get(i).service.getPackageName();
            if (serviceName.equals(ServiceName) && TextUtils.equals(serviceBelongPackgerName, getPackageName())) {
                isRunning = true;
                break;
            }
        }

        return isRunning;
    }

    public boolean isAppInForeground(Context context, String packageName) {
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (myManager == null) {
            return false;
        }

        // True when any of up to 100 running tasks has a base activity in packageName; the task's
        // position in the list is not checked.
        List<ActivityManager.RunningTaskInfo> runningTasks = myManager.getRunningTasks(100);
        if (runningTasks.size() <= 0) {
            return false;
        }

        boolean isRunning = false;
        for (int i = 0; i < runningTasks.size(); i++) {
            String pkg = runningTasks.get(i).baseActivity.getPackageName();
            if (pkg.equals(packageName)) {
                isRunning = true;
                break;
            }
        }

        return isRunning;
    }

}
