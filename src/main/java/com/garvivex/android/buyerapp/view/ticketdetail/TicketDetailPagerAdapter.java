/*
 * Feeds a ViewPager one page per ticket of a performance. For each position it takes that ticket,
 * asks it for its state, and builds a scrolling container with a state-specific detail view above
 * a footer view. The pager adds that container in instantiateItem and removes it in destroyItem.
 * The index of the first selected page travels, along with each page's own index, only to the
 * redeemed-selfie view.
 */
package com.garvivex.android.buyerapp.view.ticketdetail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.viewpager.widget.PagerAdapter;

import com.garvivex.android.buyerapp.model.Performance;
import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.model.Ticket;
import com.garvivex.android.common.services.Constants;

public class TicketDetailPagerAdapter extends PagerAdapter {
	private Context context;
	private Performance performance;
	/**
	 * This is the index of the page selected first, and it is only handed on to
	 * RedeemedWithSelfie.
	 */
	private int initial_selected_index;
	
	public TicketDetailPagerAdapter(Context context, Performance performance, int initial_selected_index) {
		this.performance = performance;
		this.context = context;
		this.initial_selected_index = initial_selected_index;
	}
	
	@Override
	public int getCount() {
		// The page count follows the performance's ticket list, so the pager sees changes to that
		// list only after notifyDataSetChanged.
		return performance.tickets.size();
	}

	@Override
	public Object instantiateItem(ViewGroup parent, int position) {
		// The page key returned is the container view itself, which isViewFromObject and
		// destroyItem rely on.
		Ticket ticket = performance.tickets.get(position);	
    ViewGroup view = getTicketDetailView(ticket, position);
    parent.addView(view);
    return view;		
	}

	@Override
	public void destroyItem(ViewGroup parent, int position, Object view) {
		parent.removeView((ViewGroup) view);
	}
	
  @Override 
  public CharSequence getPageTitle(final int position) {
  	// Titles are 1-based: position 0 is titled "1" and position 2 is titled "3".
  	return Integer.toString(position + 1);
  }
	
	/**
	 * getTicketDetailView
	 * 
	 * Returns the view for the ticket detail page, chosen by the ticket's state.
	 * 
	 * @return View
	 */
	private ViewGroup getTicketDetailView(Ticket ticket, int ticket_index) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The container is inflated without a root, so its XML layout params are dropped and the
		// pager supplies its own when it adds the view.
		ScrollView container_view = (ScrollView) inflater.inflate(R.layout.ticket_detail_container, null);				
		RelativeLayout detail_view_layout = (RelativeLayout) container_view.findViewById(R.id.ticket_detail_view);
		RelativeLayout detail_footer_layout = (RelativeLayout) container_view.findViewById(R.id.ticket_detail_footer);
		
		Constants.TicketState state = ticket.getTicketState(context, performance);
		
		ViewGroup detailView;
		LinearLayout footerView;
		// Every state gets the plain FooterView except Performance_Not_Selfie and the default
		// case, which get RichFooterView; any state not listed falls to the default and reuses
		// RedeemedWithSelfie.
		switch (state) {
			case TicketState_Selfieable:
				detailView = new SelfieReady(context,performance,ticket);
				footerView = new FooterView(context,performance,ticket);
				break;
			case TicketState_Not_Your_Ticket:
				detailView = new NotMine(context);
				footerView = new FooterView(context,performance,ticket);
				break;
			case TicketState_Transferred_Not_Redeemed:
				detailView = new TransferredNotRedeemed(context,performance,ticket);
				footerView = new FooterView(context,performance,ticket);
				break;
			case TicketState_Transferred_Redeemed:
				detailView = new TransferredRedeemed(context,ticket);
				footerView = new FooterView(context,performance,ticket);
				break;
			// Both redeemed-selfie states share one view, which also receives this page's index
			// and the initial selected index.
			case TicketState_Redeemed_With_Selfie_Pending:
			case TicketState_Redeemed_Selfie_Not_Found:
				detailView = new RedeemedWithSelfie(context, performance, ticket, ticket_index, initial_selected_index);
				footerView = new FooterView(context,performance,ticket);
				break;
			case TicketState_Selfie_Restricted:
				detailView = new SelfieRestricted(context, performance, ticket);
				footerView = new FooterView(context,performance,ticket);
				break;
			case TicketState_Performance_Not_Selfie:
				detailView = new NotSelfie(context, performance, ticket);
				footerView = new RichFooterView(context,performance,ticket);
				break;
			case TicketState_Performance_Not_Ticketed:
				detailView = new NotTicketed(context, performance, ticket);
				footerView = new FooterView(context,performance,ticket);
				break;
			case TicketState_Refunded:
				detailView = new Refunded(context, performance, ticket);
				footerView = new FooterView(context,performance,ticket);
				break;
			default:
				detailView = new RedeemedWithSelfie(context, performance, ticket, ticket_index, initial_selected_index);
				footerView = new RichFooterView(context,performance,ticket);
				break;
		}
		
		// The detail view fills its slot, while the footer spans the full width but takes only the
		// height it needs.
		detail_view_layout.addView(detailView,
      new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		detail_footer_layout.addView(footerView,
      new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		return container_view;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity is by equality because instantiateItem returns the same view it added to the
		// parent.
		return view.equals(object);
	}
}
