package group.cottrell.android.forms.support;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * The host's JobScheduler in tests (see shared/PROJECT.md, "Robolectric is the app's host"). Robolectric only
 * records JobIntentService.enqueueWork; this shadow of android.app.JobSchedulerImpl runs the work as Android does:
 * the service is created on the main thread, each work item's onHandleWork runs on one worker thread, one after
 * another, and the service is destroyed on the main thread once no work is left. AppTest names it in its @Config.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobRunner extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    /** Work items enqueued and not yet finished (including those waiting for the main thread). */
    private static final AtomicInteger pending = new AtomicInteger();
    /** Live services by class name; main thread only. */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static ExecutorService worker;
    private static volatile Throwable failure;

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        final String service = job.getService().getClassName();
        final Intent intent = work.getIntent();
        pending.incrementAndGet();
        Runnable start = new Runnable() {
            @Override
            public void run() {
                start(service, intent);
            }
        };
        // enqueueWork may be called from any thread; the service lives on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start.run();
        } else {
            new Handler(Looper.getMainLooper()).post(start);
        }
        return JobScheduler.RESULT_SUCCESS;
    }

    private static void start(String serviceClass, final Intent intent) {
        final Service service;
        final Method onHandleWork;
        try {
            ServiceController<? extends Service> controller = services.get(serviceClass);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(serviceClass).asSubclass(Service.class)).create();
                services.put(serviceClass, controller);
            }
            service = controller.get();
            onHandleWork = findOnHandleWork(service.getClass());
        } catch (Exception e) {
            pending.decrementAndGet();
            throw new IllegalStateException("cannot start job service " + serviceClass, e);
        }
        synchronized (ShadowJobRunner.class) {
            if (worker == null) {
                worker = Executors.newSingleThreadExecutor();
            }
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        onHandleWork.invoke(service, intent);
                    } catch (InvocationTargetException e) {
                        fail(e.getCause());
                    } catch (Throwable t) {
                        fail(t);
                    } finally {
                        if (pending.decrementAndGet() == 0) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    stopServicesIfIdle();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    private static Method findOnHandleWork(Class<?> c) throws NoSuchMethodException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("onHandleWork", Intent.class);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        throw new NoSuchMethodException("onHandleWork(Intent)");
    }

    private static void stopServicesIfIdle() {
        if (pending.get() == 0) {
            for (ServiceController<? extends Service> c : services.values()) {
                c.destroy();
            }
            services.clear();
        }
    }

    private static void fail(Throwable t) {
        if (failure == null) {
            failure = t;
        }
    }

    /** True when no enqueued work is waiting or running. */
    static boolean isIdle() {
        return pending.get() == 0;
    }

    /** The first throwable that escaped a job's onHandleWork (on Android: a crash), cleared when read. */
    static Throwable takeFailure() {
        Throwable t = failure;
        failure = null;
        return t;
    }

    /** Between tests: waits briefly for running work, then forgets every job and service. */
    static synchronized void reset() {
        if (worker != null) {
            worker.shutdownNow();
            try {
                worker.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            worker = null;
        }
        services.clear();
        pending.set(0);
        failure = null;
    }
}
