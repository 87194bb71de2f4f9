/*
 * Builds an in-app menu as an AlertDialog whose content is inflated and wired from the shared
 * AppState. The view depends on the logged-in user: users who can check in see the organization
 * header and a check-in option, and everyone else sees a learn-more option. Every option starts an
 * activity, or reuses an intent saved in AppState, and then dismisses the dialog. The entry for
 * the branch last recorded in AppState gets a highlighted image. The context passed in must be a
 * BaseActivity for the log-out option to work.
 */
package com.garvivex.android.common.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvivex.android.buyerapp.activity.TicketListActivity;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.checkinapp.activity.EventsActivity;
import com.garvivex.android.checkinapp.activity.OrganizationsActivity;
import com.garvivex.android.checkinapp.model.Organization;
import com.garvivex.android.common.activity.BaseActivity;
import com.garvivex.android.common.activity.LearnMoreEventActivity;
import com.garvivex.android.common.model.User;
import com.garvivex.android.common.services.AppState;
import com.garvivex.android.common.services.Constants;

import java.util.ArrayList;

//===========================================================
// <T>MenuDialog class.</T> <br\>
// <br\>
// ## Class constructor
// Get instance of AppState
// <br\>
//===========================================================
public class MenuDialog extends AlertDialog {
  /**
   * Singleton shared with the rest of the app; this class only reads organizations, the user,
   * saved intents and the last branch from it.
   */
  protected AppState app_state = AppState.getInstance();
  /**
   * Kept for starting activities, loading drawables and the cast to BaseActivity on log out.
   */
  private Context context;

  //===========================================================
  // ## MenuDialog Constructor: 
  // Set initial members and set the menu view
  //===========================================================
  public MenuDialog(Context context) {
    super(context);
    this.context = context;
    // AlertDialog takes its content view before it is created; onStart later replaces this view
    // with one built from the state current at that moment.
    setView(getMenuDialogView());
  }

  @Override
  protected void onStart() {
    // Rebuilds the whole view on each start, so a user, organization or last branch that changed
    // in AppState since the last showing is reflected, and all click listeners are recreated with
    // it.
    setView(getMenuDialogView());
  }

  @Override
  protected void onStop() {
    // Drops the view when the dialog stops; onStart supplies a new one, so nothing from the old
    // view is reused.
    setView(null);
  }

  //===========================================================
  // ## Override onKeyDown to handle MENU key pressed event
  // ===========================================================
  @Override
  public boolean onKeyDown(int key_code, KeyEvent event) {
    // The MENU key closes the open dialog, and returning true keeps the key from reaching the
    // default handling.
    switch (key_code) {
      case KeyEvent.KEYCODE_MENU:
        dismiss();
      return true;

      default:
        return super.onKeyDown(key_code, event);
    }
  }

  //==================================================
  // ## getMenuDialogView: 
  // dialog view resources to be set on the dialog
  //==================================================
  private View getMenuDialogView() {
    // ===========================================================
    // Get an instance of the model that holds the state of the app
    // ===========================================================
    final ArrayList organization_list = app_state.getOrganizationList();
    // Both may be null, for example before anyone logs in; every later use is behind a null check.
    final Organization selected_org = app_state.getSelectedOrganization();
    final User loggedInUser = app_state.getLoggedInUser();

    // ===========================================================
    // Instance the view to be set on the dialog and set all its
    // respective resources
    // ===========================================================
    View view = this.getLayoutInflater().inflate(R.layout.custom_menu_layout, null);

    // ===========================================================
    // Render the menu options view
    // ===========================================================
    final TextView organization_name_view = (TextView) view.findViewById(R.id.organization_name_header);
    final TextView user_name_view = (TextView) view.findViewById(R.id.user_full_name);
    final TextView learn_more_header_view = (TextView) view.findViewById(R.id.learn_more_header);
    final LinearLayout learn_more_option_layout = (LinearLayout) view.findViewById(R.id.learn_more_option);
    final LinearLayout check_in_option_layout = (LinearLayout) view.findViewById(R.id.check_in_option);
    final LinearLayout my_tickets_option_layout = (LinearLayout) view.findViewById(R.id.my_tickets_option);
    final LinearLayout log_out_option_layout = (LinearLayout) view.findViewById(R.id.log_out_option);

    // ====================================================
    // If the currently selected org is not null, there is 
    // an user logged in and their info is populated in
    // the navigation menu header
    // ====================================================
    if (selected_org != null) {
      // The trailing colon turns the name into a header, so "Main Hall" shows as "Main Hall:".
      organization_name_view.setText(selected_org.name + ":");
    }

    if (loggedInUser != null) {
      // With a null user the layout's own text stays in place.
      user_name_view.setText(loggedInUser.first_name + " " + loggedInUser.last_name + ":");
    }

    // ====================================================
    // If the user has the permission to checkin show check
    // in option, else show learn more about event option
    // ====================================================
    if (loggedInUser != null && loggedInUser.canCheckin()) {
      // Exactly one of the two option groups is visible: the check-in option with the organization
      // header here, and the learn-more option with its header in the else branch.
      learn_more_header_view.setVisibility(View.GONE);
      learn_more_option_layout.setVisibility(View.GONE);
      organization_name_view.setVisibility(View.VISIBLE);
      check_in_option_layout.setVisibility(View.VISIBLE);

      check_in_option_layout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // A saved seller intent takes priority and is replayed as is; otherwise the destination
          // depends on the organizations.
          if (app_state.last_seller_intent != null) {
            context.startActivity(app_state.last_seller_intent);
          } else if (selected_org != null && organization_list.size() == 1) {
            Intent intent = new Intent(context, EventsActivity.class);
            // CLEAR_TASK only takes effect together with NEW_TASK; combined, they clear the
            // existing task so Back does not return to the screens behind the menu.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
          } else {
            Intent intent = new Intent(context, OrganizationsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
          }
          // ====================================================
          // Dismiss dialog after option is selected
          // ====================================================
          dismiss();
        } 
      });
    } else {
      organization_name_view.setVisibility(View.GONE);
      check_in_option_layout.setVisibility(View.GONE);
      learn_more_header_view.setVisibility(View.VISIBLE);
      learn_more_option_layout.setVisibility(View.VISIBLE);
      learn_more_option_layout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(context, LearnMoreEventActivity.class);
          // NO_HISTORY keeps the learn-more screen off the back stack once the user leaves it.
          intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
          context.startActivity(intent);
          // ====================================================
          // Dismiss dialog after option is selected
          // ====================================================
          dismiss();
        } 
      });
    }

    my_tickets_option_layout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Follows the same pattern as check-in: a saved buyer intent wins, and otherwise the
        // ticket list opens.
        if (app_state.last_buyer_intent != null) {
          context.startActivity(app_state.last_buyer_intent);
        } else {
          Intent intent = new Intent(context, TicketListActivity.class);
          // Unlike check-in there is no CLEAR_TASK, so existing activities stay on the stack.
          intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
        }
        // ====================================================
        // Dismiss dialog after option is selected
        // ====================================================
        dismiss();
      } 
    });

    // Log out needs the context to be a BaseActivity; any other Context makes the cast throw a
    // ClassCastException when this option is tapped.
    log_out_option_layout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((BaseActivity) context).performLogout();
        // ====================================================
        // Dismiss dialog after option is selected
        // ====================================================
        dismiss();
      } 
    });

    // ====================================================
    // If there is a branch that was last selected, highlight
    // the option in menu
    // ====================================================
    if (this.app_state.last_branch != null) {
      // Only the image of the matching option changes, and a branch other than these three leaves
      // every image as it is in the layout. An image is swapped even when its option is hidden.
      if (this.app_state.last_branch.equals(Constants.AppBranch.buyer)) {
        ImageView option_image = (ImageView) my_tickets_option_layout.findViewById(R.id.my_tickets_image);
        option_image.setImageDrawable(context.getResources().getDrawable(R.drawable.mytickets_selected));
      } else if (this.app_state.last_branch.equals(Constants.AppBranch.seller)) {
        ImageView option_image = (ImageView) check_in_option_layout.findViewById(R.id.checkin_image);
        option_image.setImageDrawable(context.getResources().getDrawable(R.drawable.checkin_selected));
      } else if (this.app_state.last_branch.equals(Constants.AppBranch.learn_more)) {
        ImageView option_image = (ImageView) learn_more_option_layout.findViewById(R.id.learn_more_image);
        option_image.setImageDrawable(context.getResources().getDrawable(R.drawable.learn_more_selected));
      }
    }

    return view;
  }
}
