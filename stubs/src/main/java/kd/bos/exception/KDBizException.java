// Stand-in for the platform's business exception.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.getMessage(), cause);
    }

    public KDBizException(String message) {
        super(message);
    }
}
