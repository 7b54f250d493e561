/*
 * Stand-in for the host server that loads the metadata index module: the server's exception, carrying an error code and a detail.
 */
package quararix;

public class QuararixException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final Enum<?> errorCode;

	private String detail;

	public QuararixException(Enum<?> errorCode) {
		this(errorCode, null);
	}

	public QuararixException(Enum<?> errorCode, Throwable cause) {
		super(errorCode.name(), cause);
		this.errorCode = errorCode;
	}

	public QuararixException setDetail(String detail) {
		this.detail = detail;
		return this;
	}

	public String getDetail() {
		return detail;
	}

	public Enum<?> getErrorCode() {
		return errorCode;
	}

	@Override
	public String getMessage() {
		return detail == null ? errorCode.name() : errorCode.name() + ": " + detail;
	}
}
