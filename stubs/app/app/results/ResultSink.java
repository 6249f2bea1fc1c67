package app.results;

/** Stands in for the androidx result dispatch that ActionTask posts: a result for a request code. */
public interface ResultSink {
    void deliver(int requestCode, Object result);
}
