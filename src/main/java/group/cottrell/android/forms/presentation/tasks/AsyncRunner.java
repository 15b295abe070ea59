package group.cottrell.android.forms.presentation.tasks;

import android.os.AsyncTask;

import java.util.concurrent.Callable;

/**
 * For async operations too quick to warrant a progress dialog.
 *
 * <p>
 * AsyncRunner<Boolean> runner = new AsyncRunner<>();
 * runner.task(() -> Realm.getDefaultInstance().executeTransaction(realm -> {
 * // perform transaction
 * return true;
 * })).onComplete(result -> {
 * // perform "ui thread" actions
 * });
 * runner.execute();
 *
 * </p>
 *
 * @param <T> return type for the callable
 */
public class AsyncRunner<T> extends AsyncTask<Void, Void, T> {

    private AsyncEvent<T> asyncEvent;
    private Callable<T> callable;

    public AsyncRunner<T> onComplete(AsyncEvent<T> event) {
        asyncEvent = event;
        return this;
    }

    public AsyncRunner<T> task(Callable<T> callable) {
        this.callable = callable;
        return this;
    }

    @Override
    protected T doInBackground(Void... aVoid) {
        // Thrown outside the try, so an unset task is not turned into a null result the way task
        // failures are.
        if (callable == null) {
            throw new NullPointerException("Callable/task can't be null.");
        }
        T result = null;
        // Any exception from the callable is printed and becomes a null result. onComplete cannot
        // tell this apart from a callable that returns null.
        try {
            result = callable.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(T object) {
        // onComplete is optional. Without it the result is dropped.
        if (asyncEvent != null) {
            asyncEvent.complete(object);
        }
    }

    public interface AsyncEvent<T> {
        void complete(T t);
    }
}
