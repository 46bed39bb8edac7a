/*
 * Checked exception for API failures that carries a public flag telling handlers whether the
 * failure should be reported to analytics.
 */
package domain.exceptions;

public class ApiException extends Exception {
	public final boolean reportToAnalytics;

	public ApiException(String detailMessage, boolean reportToAnalytics) {
		super(detailMessage);
		this.reportToAnalytics = reportToAnalytics;
	}

	/**
	 * Leaves the detail message null; only the analytics flag is recorded.
	 */
	public ApiException(boolean reportToAnalytics) {
		this.reportToAnalytics = reportToAnalytics;
	}
}
