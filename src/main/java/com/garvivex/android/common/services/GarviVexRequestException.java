package com.garvivex.android.common.services;

import com.google.gson.Gson;
import com.garvivex.android.common.model.GarviVexError;
import com.garvivex.android.common.model.GarviVexErrorObject;

import java.io.IOException;

import retrofit2.HttpException;

//===========================================================
// <T>GarviVexRequestException class.</T> <br\>
// <br\>
//===========================================================
public class GarviVexRequestException {
  private Throwable exception;
  public GarviVexErrorObject tl_error;
  public ErrorType error_type;

  public enum ErrorType { 
    GARVIVEX_ERROR(0), 
    NETWORK_ERROR(1), 
    SERVER_ERROR(2),
    MAINTENANCE_MODE(3),
    NOT_FOUND(4); 

    private int value;

    private ErrorType(int value) {
      this.value = value;
    }
  }
  
  //===========================================================
  // ## GarviVexRequestException Constructor: 
  // GarviVexError object from JSON response if any
  //===========================================================
  public GarviVexRequestException(Throwable exception) {
    this.exception = exception;
    GarviVexError error = null;
    this.tl_error = null;
    int status_code = 0;

    // Every step here assumes an HttpException that carries an error body. Any other throwable, or
    // a body that is not GarviVexError JSON, leaves error null and status_code 0, so the checks
    // below fall through to the instanceof test.
    try {
      // The status code is read before the body, so a 503 or 404 whose body is not JSON (an HTML
      // page) still counts as maintenance or not found.
      status_code = ((HttpException) this.exception).response().code();
      String error_response = ((HttpException) this.exception).response().errorBody().string();
      error = new Gson().fromJson(error_response, GarviVexError.class);
    } catch (Exception e) {}
    // ===========================================================
    // If the response status code is 503 the server is in
    // maintenance mode
    // ===========================================================
    if (status_code == 503) {
      // Status codes are checked before the parsed body, so a 503 or 404 keeps tl_error null even
      // when its body parsed.
      this.error_type = ErrorType.MAINTENANCE_MODE;
    } else if (status_code == 404) {
      this.error_type = ErrorType.NOT_FOUND;
    } else if (error != null) {
      this.tl_error = error.error;
      this.error_type = ErrorType.GARVIVEX_ERROR;
    } else if (exception instanceof IOException) {
      this.error_type = ErrorType.NETWORK_ERROR;
    } else {
      this.error_type = ErrorType.SERVER_ERROR;
    }
  }

  // ====================================================
  // ## Get the error message
  // ====================================================
  public String getErrorMessage() {
    // Falls back to the throwable's own message whenever no GarviVexError was kept, which
    // includes the 503 and 404 cases.
    return (this.tl_error != null) ? this.tl_error.message : this.exception.getMessage(); 
  }
}
