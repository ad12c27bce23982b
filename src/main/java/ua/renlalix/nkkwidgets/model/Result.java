/*
 * Wraps either a parsed value or an Err. hasError only checks whether an error was set, so a
 * result and an error may both be present.
 */
package ua.renlalix.nkkwidgets.model;

public class Result<T> {

    private T result;
    private Err error;

	public Result() {
	}

	public Result(T data) {
		this.result = data;
	}

	public Result(Err error) {
		this.error = error;
	}

	public Err getError() {
		return error;
	}

	public T getResult() {
		return result;
	}

    public boolean hasError() {
        return error != null;
    }

	public void setError(Err error) {
		this.error = error;
	}

	public void setResult(T data) {
		this.result = data;
	}

}
