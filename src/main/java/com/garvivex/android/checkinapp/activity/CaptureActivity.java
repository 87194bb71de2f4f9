/*
 * Runs the ticket check-in scanner: the camera preview decodes barcodes, the last path segment of
 * each decoded text is searched among the selected performances' tickets, and a single match is
 * redeemed before a results screen opens. startScanning and stopScanning bracket the camera's
 * life; they are driven by onResume and onPause and also by PAUSE_SCAN and RESUME_SCAN broadcasts.
 * has_surface decides whether the camera opens at once or waits for surfaceCreated. Redeemed and
 * sold counts are fetched into app_state and shown as "redeemed/sold", redrawn every 5 seconds
 * through the capture handler. Each server call is a Retrofit observable that runs on the io
 * scheduler, delivers on the main thread, and is launched through connection.makeRequest.
 */
package com.garvivex.android.checkinapp.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.client.android.FinishListener;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.checkinapp.model.FlattenedPerformance;
import com.garvivex.android.checkinapp.model.Organization;
import com.garvivex.android.checkinapp.model.TicketList;
import com.garvivex.android.checkinapp.model.post.TicketRedeemPostObject;
import com.garvivex.android.checkinapp.model.post.UpdateTicketsCountPostObject;
import com.garvivex.android.checkinapp.model.response.UpdateTicketsCountResponseObject;
import com.garvivex.android.common.activity.BaseActivity;
import com.garvivex.android.common.model.EmptyResponse;
import com.garvivex.android.common.model.SearchTicketsRequest;
import com.garvivex.android.common.model.Ticket;
import com.garvivex.android.common.server.RequestListener;
import com.garvivex.android.common.server.RetrofitClient;
import com.garvivex.android.common.server.ServerApi;
import com.garvivex.android.common.services.Constants;
import com.garvivex.android.common.services.RequestFailureHandler;
import com.garvivex.android.common.services.GarviVexRequestException;
import com.garvivex.android.common.util.DialogHandler;
import com.garvivex.android.common.util.RegisterReceiverUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This activity opens the camera to scan ticket barcodes, draws a viewfinder
 * to help the user place the barcode correctly, and redeems the scanned tickets.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback {

  /**
   * Null from stopScanning until the next startScanning, so every user checks it for null first.
   */
  private CameraManager camera_manager;
  /**
   * Created in initCamera only after the driver opens, dropped in stopScanning; it also carries
   * the 5-second updateTotalsOnSchedule loop.
   */
  private CaptureActivityHandler capture_activity_handler;
  private ViewfinderView view_finder_view;
  private TextView redeemed_ticket_count;
  /**
   * True between surfaceCreated and surfaceDestroyed; startScanning reads it to choose between
   * opening the camera now and waiting for the callback.
   */
  private boolean has_surface;
  private Vector<BarcodeFormat> decode_formats;
  private String character_set;
  private SurfaceView surface_view;
  private Button toggle_flash_btn;
  private Boolean has_flash = false;
  /**
   * Set after the first successful count response; surfaceCreated restarts the preview and the
   * totals loop only once this is true.
   */
  private Boolean tickets_loaded = false;
  private ScanListener broadcast_listener = null;
  /**
   * Keeps the receiver from being registered twice across resumes, and keeps onPause from
   * unregistering a receiver that is not registered.
   */
  private boolean listener_is_registered = false;
  private Map<DecodeHintType,?> decode_hints;
  private Organization selected_organization;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Keeps the display awake for as long as this window shows the scanner.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    super.onCreate(savedInstanceState);

    // Without a selected organization the user is sent back to the organization list, clearing
    // activities above it; the return skips all view setup, so the fields stay unset.
    Organization organization = app_state.getSelectedOrganization();
    if (organization == null) {
      Intent intent = new Intent(this, OrganizationsActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      finish();
      return;
    } else {
      selected_organization = organization;
    }

    app_state.last_branch = Constants.AppBranch.seller;

    toggle_flash_btn = (Button) findViewById(R.id.toggle_flash_btn);
    redeemed_ticket_count = (TextView) findViewById(R.id.redeemed_ticket_count);

    surface_view = (SurfaceView) findViewById(R.id.surface_view);
    view_finder_view = (ViewfinderView) findViewById(R.id.view_finder_view);

    // Starts the count request early; startScanning requests it again on every resume.
    updateTicketCounts();

    camera_manager = new CameraManager(this.getApplication());

    capture_activity_handler = null;
    has_surface = false;

    // Only created here; it is registered in onResume and unregistered in onPause.
    this.broadcast_listener = new ScanListener();
  }

  /**
   * Starts from the package manager's flash feature, then reads the open camera's supported flash
   * modes from camera_manager.camera: null modes or exactly ["off"] give false, while ["off",
   * "torch"] keeps true.
   */
  private Boolean getHasFlash(Camera android_camera) {
    Boolean result = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

    if (result) {
      Camera.Parameters params = camera_manager.camera.getParameters();
      List<String> flashModes = params.getSupportedFlashModes();

      // if device supports flash modes but only has 'off', no flash!
      if (flashModes == null || flashModes.size() == 1 && flashModes.get(0).equals("off")) {
        result = false;
      }
    }

    return result;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Set the context to this one
    app_state.context = this;

    this.startScanning();

    if (!this.listener_is_registered) {
      // Both actions are delivered to the same ScanListener, which tells them apart by action
      // string.
      RegisterReceiverUtil.registerBroadcastReceiver(this, this.broadcast_listener, new IntentFilter("com.garvivex.android.checkinapp.PAUSE_SCAN"), true);
      RegisterReceiverUtil.registerBroadcastReceiver(this, this.broadcast_listener, new IntentFilter("com.garvivex.android.checkinapp.RESUME_SCAN"), true);
      this.listener_is_registered = true;
    }
  }

  private void startScanning() {
    if (this.camera_manager == null) {
      this.camera_manager = new CameraManager(this.getApplication());
    }

    this.view_finder_view.setCameraManager(this.camera_manager);

    SurfaceHolder surfaceHolder = this.surface_view.getHolder();
    if (this.has_surface) {
      // The activity was paused but not stopped, so the surface still exists. Therefore
      // surfaceCreated() won't be called, so init the camera here.
      this.initCamera(surfaceHolder);
    } else {
      // Install the callback and wait for surfaceCreated() to init the camera.
      surfaceHolder.addCallback(this);
      // Before Honeycomb, a camera preview surface had to be declared as push-buffer type.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
      }
    }

    this.decode_formats = null;
    this.character_set = null;

    // Requests fresh counts from the server, then redraws right away from the values already
    // cached in app_state.
    this.updateTicketCounts();
    this.updateTotals();
    // The handler exists here only if initCamera ran synchronously on the has_surface path;
    // otherwise surfaceCreated starts the loop once tickets are loaded.
    if (this.capture_activity_handler != null) {
      this.capture_activity_handler.postDelayed(this.updateTotalsOnSchedule, 5000);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Scanning stops before the receiver is removed, so the camera is released even if
    // unregistering throws.
    this.stopScanning();

    if (this.listener_is_registered) {
      this.unregisterReceiver(this.broadcast_listener);
      this.listener_is_registered = false;
    }
  }

  private void stopScanning() {
    if (this.camera_manager == null) {
      return;
    }

    // The periodic callback is removed before quitting so it cannot post itself again. The handler
    // is then nulled so initCamera builds a fresh one, and the manager is nulled so startScanning
    // constructs a new one.
    if (this.capture_activity_handler != null) {
      this.capture_activity_handler.removeCallbacks(updateTotalsOnSchedule);
      this.capture_activity_handler.quitSynchronously();
      this.capture_activity_handler = null;
    }
    this.camera_manager.closeDriver();
    this.camera_manager = null;

    // With no surface, the callback added in startScanning is removed so a late surfaceCreated
    // cannot open the camera for a stopped scanner.
    if (!this.has_surface) {
      SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surface_view);
      SurfaceHolder surfaceHolder = surfaceView.getHolder();
      surfaceHolder.removeCallback(this);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Handle these events so they don't launch the Camera app
    switch (keyCode) {
      // Returning true consumes focus and camera keys so the system does not act on them.
      case KeyEvent.KEYCODE_FOCUS:
      case KeyEvent.KEYCODE_CAMERA:
        return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected int getLayoutResourceId(){
    return R.layout.checkinapp_scan;
  }

  protected class ScanListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("com.garvivex.android.checkinapp.PAUSE_SCAN")) {
        // The pause and resume broadcasts reuse the same paths as onPause and onResume, apart from
        // the receiver registration.
        CaptureActivity.this.stopScanning();
      } else if (intent.getAction().equals("com.garvivex.android.checkinapp.RESUME_SCAN")) {
        CaptureActivity.this.startScanning();
      }
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // Ignores a repeated surfaceCreated while the surface is already known.
    if (!this.has_surface) {
      this.has_surface = true;
      this.initCamera(holder);
      // Needs both loaded counts and a handler that initCamera actually created; otherwise
      // startScanning or a later resume restarts things.
      if (this.tickets_loaded && this.capture_activity_handler != null) {
        this.capture_activity_handler.sendEmptyMessage(R.id.restart_preview);
        this.capture_activity_handler.postDelayed(this.updateTotalsOnSchedule, 5000);
      }
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // The manager is kept rather than nulled, so a new surface can reopen the camera through
    // initCamera.
    this.has_surface = false;
    if (this.camera_manager != null) {
      this.camera_manager.stopPreview();
      this.camera_manager.closeDriver();
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

  }

  /**
   * A valid barcode has been found, so play the scan sound and look up the ticket for redemption.
   * 
   * @param rawResult The contents of the barcode.
   * @param barcode A bitmap of the camera data which was decoded.
   */
  public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
    // Decoded text is split on "/" and its last element taken: "events/42/ABC123" gives "ABC123",
    // while text with no slash is used whole.
    playSound(R.raw.scan);

    String full_url = rawResult.getText();
    String[] path_split = full_url.split("/");
    String ticket_code = path_split[path_split.length - 1];
    this.getTicketAndRedeem(ticket_code);
  }

  public Handler getHandler() {
    return capture_activity_handler;
  }

  public CameraManager getCameraManager() {
    return camera_manager;
  }

  /**
   * Has no body, so nothing is rescheduled here.
   */
  public void restartPreviewAfterDelay(long delayMS) {
  }

  /**
   * Initialize the camera. Open the connection to the camera, then when that is initialized open the handler.
   * 
   * @param surfaceHolder The surface object which the camera will draw preview frames into.
   */
  private void initCamera(SurfaceHolder surfaceHolder) {
    if (surfaceHolder == null) {
      throw new IllegalStateException("No SurfaceHolder provided");
    }
    // A null manager means scanning is stopped, as when a surface callback arrives after
    // stopScanning, so the camera is left closed.
    if (this.camera_manager == null) {
      return;
    }
    if (this.camera_manager.isOpen()) {
      Log.w("com.garvivex.android", "initCamera() while already open -- late SurfaceView callback?");
      return;
    }

    try {
      // The handler is built only after openDriver succeeds; if opening throws, it stays null and
      // no decoding or totals loop starts.
      this.camera_manager.openDriver(surfaceHolder);
      if (this.capture_activity_handler == null) {
        this.capture_activity_handler = new CaptureActivityHandler(this, this.decode_formats, this.decode_hints, this.character_set, this.camera_manager);
      }

      if (this.camera_manager.camera != null) {
        // Flash support is checked on every open, and the click listener is set again each time;
        // the button is shown only when the flash works.
        this.has_flash = this.getHasFlash(camera_manager.camera);

        if (this.has_flash) {
          this.toggle_flash_btn.setVisibility(View.VISIBLE);

          this.toggle_flash_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              app_state.flash_is_on = !app_state.flash_is_on;
              // While scanning is stopped there is no camera: the torch follows the flag when
              // initCamera opens it again.
              if (camera_manager != null) {
                camera_manager.setTorch(app_state.flash_is_on);
              }
            }
          });
        }
      }

      // Applies the saved flash flag to the newly opened camera, so the torch state carries over a
      // pause and resume.
      this.camera_manager.setTorch(app_state.flash_is_on);
    } catch (IOException ioe) {
      // Both the OK button and cancelling hand off to FinishListener, so a camera that cannot be
      // opened ends the scanner.
      displayFrameworkBugMessageAndExit();
    } catch (RuntimeException e) {
      displayFrameworkBugMessageAndExit();
    }
  }

  /**
   * Returns the input unchanged for 0 degrees or a null bitmap; otherwise it rotates about the
   * centre. The original is recycled only when createBitmap returned a different object, so
   * callers must use the returned bitmap afterwards.
   */
  public static Bitmap rotate(Bitmap image, int degrees) {
    if (degrees != 0 && image != null) {
      Matrix matrix = new Matrix();
      matrix.setRotate(degrees, (float) image.getWidth() / 2, (float) image.getHeight() / 2);

      try {
        Bitmap rotated = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        if (image != rotated) {
          image.recycle();
          return rotated;
        }
      } catch (OutOfMemoryError ex) {
        throw ex;
      }
    }

    return image;
  }

  private void updateTicketCounts() {
    // The request body lists the id of every selected performance; one with performances A and B
    // posts ["A", "B"].
    Runnable getTicketCountsRunnable = () -> {
      UpdateTicketsCountRequestListener listener = new UpdateTicketsCountRequestListener();

      final ArrayList<String> performance_ids = new ArrayList<>();

      for (FlattenedPerformance performance : app_state.checkin_selected_performance_list) {
        performance_ids.add(performance.id);
      }

      UpdateTicketsCountPostObject post_obj = new UpdateTicketsCountPostObject();
      post_obj.performance_ids = performance_ids;

      Observable<UpdateTicketsCountResponseObject> ticketCountsObservable = RetrofitClient.INSTANCE
          .getInstance(this.getApplication()).create(ServerApi.class)
          .updateTicketsCount(selected_organization.slug, post_obj)
          .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

      ticketCountsObservable.subscribe(listener::onRequestSuccess, listener::onRequestFailure);
    };

    connection.makeRequest(this, getTicketCountsRunnable, true, false);
  }

  private class UpdateTicketsCountRequestListener implements RequestListener<UpdateTicketsCountResponseObject> {
    @Override
    public void onRequestFailure(Throwable t) {
      // Count polling fails quietly: the wait dialog is left alone and notifications are
      // suppressed, so scanning is not interrupted.
      RequestFailureHandler failure_handler = new RequestFailureHandler(CaptureActivity.this, new GarviVexRequestException(t), null);

      failure_handler.setDismissesWaitDialog(false);
      failure_handler.setSuppressNotFoundNotifications(true);
      failure_handler.setSuppressNotifications(true);
      failure_handler.run();
    }

    @Override
    public void onRequestSuccess(UpdateTicketsCountResponseObject ticket_counts) {
      // Stores redeemed and sold in app_state before redrawing, and only then marks tickets as
      // loaded.
      app_state.setSelectedEventsTicketsRedeemed(ticket_counts.redeemed);
      app_state.setSelectedEventsTicketsTotal(ticket_counts.sold);
      updateTotals();

      tickets_loaded = true;
    }
  }

  /**
   * Only redraws cached totals from app_state without asking the server, then reposts itself 5000
   * ms later; the loop ends when stopScanning removes it.
   */
  private Runnable updateTotalsOnSchedule = new Runnable() {
    @Override
    public void run() {
      CaptureActivity.this.updateTotals();
      CaptureActivity.this.capture_activity_handler.postDelayed(this, 5000);
    }
  };

  private void updateTotals() {
    Integer redeemed_count = app_state.getSelectedEventsTicketsRedeemed();
    Integer total_count = app_state.getSelectedEventsTicketsTotal();
    // With 37 redeemed and 120 sold the label reads "37/120".
    this.redeemed_ticket_count.setText(Integer.toString(redeemed_count) + "/" + Integer.toString(total_count));
  }

  private void getTicketAndRedeem(String ticket_code) {
    Runnable getTicketRedeemRunnable = () -> {
      final ArrayList<String> performance_ids = new ArrayList<>();

      for (FlattenedPerformance performance : app_state.checkin_selected_performance_list) {
        performance_ids.add(performance.id);
      }

      SearchTicketsRequest request = new SearchTicketsRequest(performance_ids, ticket_code, 100);
      TicketRequestListener listener = new TicketRequestListener();

      Observable<TicketList> getTicketObservable = RetrofitClient.INSTANCE.getInstance(this.getApplication()).create(ServerApi.class)
          .searchTickets(selected_organization.slug, request)
          .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

      // Only exactly one match counts as found; zero or several matches both go to the listener as
      // null.
      getTicketObservable.subscribe((ticketList) -> {
        if (ticketList.tickets.size() == 1) {
          listener.onRequestSuccess(ticketList.tickets.get(0));
        } else {
          listener.onRequestSuccess(null);
        }
      }, listener::onRequestFailure);
    };

    // The dialog is shown before the request is queued; the success paths dismiss it in the
    // listeners.
    this.app_state.showProgressDialog("Finding ticket...");

    connection.makeRequest(this, getTicketRedeemRunnable, true, false);
  }

  private class TicketRequestListener implements RequestListener<Ticket> {
    @Override
    public void onRequestFailure(Throwable t) {
      RequestFailureHandler errorHandler = getErrorHandler(null, t);
      errorHandler.run();
    }

    @Override
    public void onRequestSuccess(Ticket ticket) {
      app_state.dismissProgressDialog();
      // A null ticket covers both no match and an ambiguous match, and both are reported as not
      // found.
      if (ticket == null) {
        playSound(R.raw.reject);
        showResults(false, null, "This ticket is invalid.  Not found.", "request_error");
      } else {
        redeemTicket(ticket);
      }
    }
  }

  private void redeemTicket(Ticket ticket) {
    Runnable redeemTicketRunnable = () -> {
      TicketRedeemRequestListener listener = new TicketRedeemRequestListener(ticket);

      TicketRedeemPostObject post_object = new TicketRedeemPostObject();
      // Sends a one-element id list tagged with the "Android-Seller" redeem method.
      post_object.ticket_ids = new ArrayList<>();
      post_object.ticket_ids.add(ticket.ticket_id);
      post_object.redeem_method = "Android-Seller";
      Observable<EmptyResponse> redeemTicketObservable = RetrofitClient.INSTANCE.getInstance(this.getApplication()).create(ServerApi.class)
          .redeemTicket(selected_organization.slug, post_object)
          .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

      redeemTicketObservable.subscribe(listener::onRequestSuccess, listener::onRequestFailure);
    };

    this.app_state.showProgressDialog("Redeeming ticket...");
    connection.makeRequest(this, redeemTicketRunnable, true, false);
  }

  private class TicketRedeemRequestListener implements RequestListener<EmptyResponse> {
    /**
     * Kept so that success can mark the ticket redeemed and failure can record refunded or
     * already-redeemed states against it.
     */
    private Ticket ticket;
    public TicketRedeemRequestListener(Ticket ticket) {
      this.ticket = ticket;
    }

    @Override
    public void onRequestFailure(Throwable t) {
      RequestFailureHandler errorHandler = getErrorHandler(this.ticket, t);
      errorHandler.run();
    }

    @Override
    public void onRequestSuccess(EmptyResponse response) {
      app_state.dismissProgressDialog();
      // Updates only the local ticket and history; the counts are not changed here, so the results
      // screen shows the cached totals.
      this.ticket.redeemed = true;
      this.ticket.redeemed_by_id = app_state.getLoggedInUser().id;
      this.ticket.history_state = Constants.TicketHistoryState.REDEEMED;
      app_state.addToHistory(this.ticket);
      playSound(R.raw.accept);
      showResults(true, this.ticket, "REDEEMED", "");
    }
  }

  /**
   * The ticket extra is added only when a ticket exists. The "redeemed_total" extra carries the
   * sold count and "redeemed_count" the redeemed count.
   */
  public void showResults(Boolean success, Ticket ticket, String results_details, String error) {
    Intent results_intent = new Intent(this, CaptureResultsActivity.class);
    results_intent.putExtra("result", success);
    results_intent.putExtra("error", error);

    if (ticket != null) {
      results_intent.putExtra("ticket", ticket);
    }

    results_intent.putExtra("redeemed_total", app_state.getSelectedEventsTicketsTotal());
    results_intent.putExtra("redeemed_count", app_state.getSelectedEventsTicketsRedeemed());
    results_intent.putExtra("results_details", results_details);
    this.startActivity(results_intent);
  }

  private void displayFrameworkBugMessageAndExit() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.app_name));
    builder.setMessage("Unable to connect to the camera");
    builder.setPositiveButton("OK", new FinishListener(this));
    builder.setOnCancelListener(new FinishListener(this));
    builder.show();
  }

  public ViewfinderView getViewfinderView() {
    return view_finder_view;
  }

  public void drawViewfinder() {
    this.view_finder_view.drawViewfinder();
  }

  /**
   * Builds one failure handler with two reactions, each starting with the reject sound. The
   * constructor's runnable maps server error codes; the connection error handler maps error types.
   */
  private RequestFailureHandler getErrorHandler(Ticket ticket, Throwable t) {
    GarviVexRequestException tl_exception = new GarviVexRequestException(t);

    RequestFailureHandler failure_handler = new RequestFailureHandler(this, tl_exception, () -> {
      playSound(R.raw.reject);

      if (tl_exception.tl_error != null) {
        switch (tl_exception.tl_error.code) {
          // An unsupported app version opens a dialog whose first action opens the app store
          // address, and no results screen is shown.
          case "ANDROID_APP_VERSION_UNSUPPORTED":
            String message = "This version of the Garvivex App is no longer supported. Please download the latest version.";
            DialogHandler.showVersionDialog(CaptureActivity.this,
                message,
                false,
                () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_store_address)))),
                () -> {});

            break;

          case "TICKET_REFUNDED":
            // A refunded or already-redeemed ticket is recorded in history with that state before
            // the results screen reports it.
            ticket.history_state = Constants.TicketHistoryState.REFUNDED;
            app_state.addToHistory(ticket);
            showResults(false, ticket, "TICKET REFUNDED", "request_error");
            break;
          case "ALREADY_REDEEMED":
            ticket.redeemed = true;
            ticket.history_state = Constants.TicketHistoryState.ALREADY_REDEEMED;
            app_state.addToHistory(ticket);
            showResults(false, ticket, "PREVIOUSLY REDEEMED", "request_error");

            break;
          default:
            showResults(false, ticket, tl_exception.getErrorMessage(), "request_error");
            break;
        }
      } else {
        showResults(false, ticket, tl_exception.getErrorMessage(), "request_error");
      }
    });

    // Notifications are suppressed so the results screen and sound are the only feedback a scan
    // gives.
    failure_handler.setSuppressNotFoundNotifications(true);
    failure_handler.setSuppressNotifications(true);
    failure_handler.setConnectionErrorHandler(() -> {
      playSound(R.raw.reject);

      // MAINTENANCE_MODE shows "MAINTENANCE MODE" and NOT_FOUND shows "BAD REQUEST"; a null error
      // type plays only the reject sound.
      if (tl_exception.error_type != null) {
        switch (tl_exception.error_type) {
          case MAINTENANCE_MODE:
            showResults(false, ticket, "MAINTENANCE MODE", "connection_error");
            break;
          case NOT_FOUND:
            showResults(false, ticket, "BAD REQUEST", "connection_error");
            break;
          case GARVIVEX_ERROR:
            switch (tl_exception.tl_error.code) {
              case "ANDROID_APP_VERSION_UNSUPPORTED":
                String message = "This version of the Garvivex App is no longer supported. Please download the latest version.";
                DialogHandler.showVersionDialog(CaptureActivity.this,
                    message,
                    false,
                    new Runnable() {
                      @Override
                      public void run() {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_store_address))));
                      }
                    },
                    () -> { });
                // The return skips the generic "NETWORK ERROR" results screen below.
                return;
            }
            // any other error code falls through to the generic network error
          default:
            showResults(false, ticket, "NETWORK ERROR", "connection_error");
            break;
        }

      }
    });

    return failure_handler;
  }
}
