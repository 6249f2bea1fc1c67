package app.crypto;

/** Stands in for the androidx launcher that ActionTask 3 posts from: the sink (a ResultSink) its results go to. */
public final class ResultCarrier {
    public Object sink;
}
