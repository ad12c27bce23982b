package ua.renlalix.nkkwidgets.net;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

/**
 * Fixed timeout with no backoff. An instance must not be shared between requests, because
 * retryCount is never reset.
 */
public class RetryPolicyJackson implements RetryPolicy {

    /** Current retry count. */
    private int retryCount = 0;

    private final int maxRetries;
    private final int timeout;

    /**
     * Creates a new retry policy with default constraints.
     */
    public RetryPolicyJackson() {
    	// Defaults are 15000 ms per attempt and maxRetries 2.
    	this.timeout = 15000;
    	this.maxRetries = 2;
	}

    public RetryPolicyJackson(int timeout, int maxRetries) {
        this.timeout = timeout;
        this.maxRetries = maxRetries;
    }

    /**
     * Returns the current retry count.
     */
    @Override
    public int getCurrentRetryCount() {
        return retryCount;
    }

    /**
     * Returns the current timeout.
     */
    @Override
    public int getCurrentTimeout() {
        return timeout;
    }

    /**
     * Returns true if this policy has attempts remaining, false otherwise.
     */
    protected boolean hasAttemptRemaining() {
        return retryCount < maxRetries;
    }

    /**
     * Counts an attempt and rethrows the error when no attempts remain.
     *
     * @param error The error of the last attempt.
     */
    @Override
    public void retry(VolleyError error) throws VolleyError {
        // The count goes up before the check. With maxRetries 2, the first failure retries and the
        // second is rethrown, giving two attempts in total.
        retryCount++;
        if (!hasAttemptRemaining()) {
            throw error;
        }
    }
    
}
