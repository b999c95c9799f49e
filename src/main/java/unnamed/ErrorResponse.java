package unnamed;

/**
 * Error response object from backend server
 */
public class ErrorResponse {
  /**
   * Filled by Gson from the "message" field of the server's error object.
   */
  String message;

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
