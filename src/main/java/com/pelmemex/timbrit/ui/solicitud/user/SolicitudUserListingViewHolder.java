/*
 * Binds one request to a row of the user's request list and wires its taps. The adapter builds the
 * holder, may call setOpened, showTitle or removeCard to shape the row, and passes the request to
 * setRequest or updateRequest. updateRequest fills the image, texts, badge and quote count, sets
 * the row's tap to go either to a completion dialog or to a detail screen, and sets the rating
 * button. After a dialog action succeeds, the host activity is asked to reload its list. The
 * opened flag is the only state kept between binds, and it picks the screen a tap opens.
 */
package com.pelmemex.timbrit.ui.solicitud.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.helpers.Helpers;
import com.pelmemex.timbrit.models.ImageModel;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Request;
import com.pelmemex.timbrit.models.User;
import com.pelmemex.timbrit.services.GlideApp;
import com.pelmemex.timbrit.ui.components.TimbritDialog;
import com.pelmemex.timbrit.ui.cotizaciones.user.CotizacionUserListActivity;
import com.pelmemex.timbrit.ui.rating.RatingsActivity;
import com.pelmemex.timbrit.ui.solicitud.SolicitudActivity;
import com.strongloop.android.loopback.callbacks.VoidCallback;

public class SolicitudUserListingViewHolder extends RecyclerView.ViewHolder {

	/**
	 * Picks the tap target once the request has demands: true opens SolicitudActivity, false (the
	 * default) opens CotizacionUserListActivity.
	 */
	private Boolean opened = false;
	private CardView cardView;
	private ImageView pictureImageView;
	private TextView categoryTextView;
	private TextView subcategoryTextView;
	private TextView descTextView;
	private TextView momentTexView;
	private TextView badgeTextView;
	private TextView priceTextView;
	private TextView budgetsTextView;
	private TextView statusTextView;
	private TextView titleBudgets;
	private AppCompatButton ctaRating;

	public Boolean getOpened() {
		return opened;
	}

	public void setOpened(Boolean opened) {
		this.opened = opened;
	}

	/**
	 * Looks up every child view once so each bind only sets values.
	 */
	public SolicitudUserListingViewHolder(View itemView) {
		super(itemView);
		cardView = itemView.findViewById(R.id.card_professional);
		pictureImageView = itemView.findViewById(R.id.request_image);
		categoryTextView = itemView.findViewById(R.id.request_category);
		subcategoryTextView = itemView.findViewById(R.id.request_subcategory);
		descTextView = itemView.findViewById(R.id.request_desc);
		momentTexView = itemView.findViewById(R.id.request_moment);
		badgeTextView = itemView.findViewById(R.id.request_badge);
		priceTextView = itemView.findViewById(R.id.request_price);
		budgetsTextView = itemView.findViewById(R.id.request_budgets);
		statusTextView = itemView.findViewById(R.id.request_status);
		titleBudgets = itemView.findViewById(R.id.title_budgets);
		ctaRating = itemView.findViewById(R.id.cta_rating);
	}

	@SuppressLint("RestrictedApi")
	public void setRequest(final Request request) {
		// Posting queues the bind on the row's message queue to run later; updateRequest binds at
		// once.
		itemView.post(new Runnable() {
			@Override
			public void run() {
				updateRequest(request);
			}
		});
	}

	@SuppressLint("RestrictedApi")
	public void updateRequest(final Request request) {
		// Only the first image is shown; a null or empty list falls back to the camera drawable.
		if (request.getImages() != null && request.getImages().size() > 0) {
			ImageModel imageModel = request.getImages().get(0);

			GlideApp.with(itemView.getContext()).load(imageModel.getsUrl()).fitCenter().centerCrop().into(pictureImageView);
		} else {
			pictureImageView.setImageResource(R.drawable.ic_camera_white);
		}

		categoryTextView.setText(request.categoryText());
		subcategoryTextView.setText(request.subcategoryText());
		descTextView.setText(request.getDesc());
		momentTexView.setText(request.momentUpdated());

		// Zero or negative counts hide the badge entirely, so no "0" is ever shown.
		if (request.getNotifications() > 0) {
			badgeTextView.setText(String.valueOf(request.getNotifications()));
			badgeTextView.setVisibility(View.VISIBLE);
		} else {
			badgeTextView.setVisibility(View.GONE);
		}

		// The price text is cleared for every status but accepted; nothing in this class sets a
		// price.
		if (request.enumStatus() != Request.Status.accepted) {
			priceTextView.setText("");
		}

		// Only a count of exactly one takes the singular: 1 gives "1 cotización", while 0 and 3
		// give "0 cotizaciones" and "3 cotizaciones".
		if (request.getBudgets() == 1) {
			budgetsTextView.setText(request.getBudgets() + " cotización");
		} else {
			budgetsTextView.setText(request.getBudgets() + " cotizaciones");
		}

		statusTextView.setText(request.statusText());

		// The listener is replaced on each bind so it captures the current request rather than the
		// one from an earlier bind.
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A request with no demands is treated as unfinished: a confirm dialog comes
				// first, then the request actions dialog.
				if (request.getDemands() <= 0) {
					TimbritDialog.with(itemView.getContext()).confirm(R.string.request_uncompleted_title, R.string.request_uncompleted_content, new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							// The listener must be set before dismiss below, so the actions dialog
							// opens only once the confirm dialog is gone.
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									TimbritDialog.with(itemView.getContext()).showRequestActions(request, new VoidCallback() {
										@Override
										public void onSuccess() {
											// The host activity is reached through the wrapper's
											// base context; hosts of other types get no reload,
											// and errors leave the list as it is.
											if (itemView.getContext() instanceof ContextWrapper) {
												Context context = ((ContextWrapper) itemView.getContext()).getBaseContext();
												if (context instanceof SolicitudUserListingActivity) {
													((SolicitudUserListingActivity) context).loadRequests();
												} else if (context instanceof CotizacionUserListActivity) {
													((CotizacionUserListActivity) context).reload();
												}
											}
										}

										@Override
										public void onError(Throwable t) {

										}
									});
								}
							});

							dialog.dismiss();
						}
					}, null);
				} else {
					// Notifications for this request are marked read for the signed-in user before
					// leaving; with no user, the step is skipped.
					if (User.getCurrent() != null) {
						LoopbackClient.getInstance().getModels().getNotificationRepository().read(User.getCurrent().getId().toString(), request.getId().toString());
					}

					if (getOpened()) {
						Intent intent = SolicitudActivity.createIntent(itemView.getContext(), request);
						itemView.getContext().startActivity(intent);
					} else {
						Intent intent = CotizacionUserListActivity.createIntent(itemView.getContext(), request);
						itemView.getContext().startActivity(intent);
					}
				}
			}
		});

		// The rating button appears only once a budget is set, and its look and action depend on
		// whether a rating exists yet.
		if (request.getBudget() != null) {
			ctaRating.setVisibility(View.VISIBLE);

			// With no rating yet, an orange button opens the rating dialog, and a success reloads
			// the host list.
			if (request.getRatingId() == null) {
				ctaRating.setText(Helpers.getString(R.string.rating_title));
				ctaRating.setSupportBackgroundTintList(ContextCompat.getColorStateList(itemView.getContext(), R.color.colorOrange));
				ctaRating.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TimbritDialog.with(itemView.getContext()).showRatingDialog(request, new VoidCallback() {
							@Override
							public void onSuccess() {
								if (itemView.getContext() instanceof ContextWrapper) {
									// Unlike the completion flow, the host is matched against the
									// view's own context, not its base context.
									Context context = itemView.getContext();
									if (context instanceof SolicitudUserListingActivity) {
										((SolicitudUserListingActivity) context).loadRequests();
									} else if (context instanceof CotizacionUserListActivity) {
										((CotizacionUserListActivity) context).reload();
									}
								}
							}

							@Override
							public void onError(Throwable t) {

							}
						});
					}
				});
			} else {
				// A rating that exists is shown in gray and opens RatingsActivity with that
				// rating's id.
				ctaRating.setText(Helpers.getString(R.string.rating_show));
				ctaRating.setSupportBackgroundTintList(ContextCompat.getColorStateList(itemView.getContext(), R.color.colorGray));
				ctaRating.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = RatingsActivity.createIntent(itemView.getContext(), request.getRatingId().toString());
						itemView.getContext().startActivity(intent);
					}
				});
			}
		} else {
			ctaRating.setVisibility(View.GONE);
		}
	}

	/**
	 * Toggles the budgets title above the row; GONE also frees its space.
	 */
	public void showTitle(Boolean show) {
		if (show) {
			titleBudgets.setVisibility(View.VISIBLE);
		} else {
			titleBudgets.setVisibility(View.GONE);
		}
	}

	/**
	 * Flattens the row by removing elevation, corner radius and margins. The cast needs the card's
	 * parent to be a LinearLayout, or a ClassCastException is thrown.
	 */
	public void removeCard() {
		cardView.setCardElevation(0);
		cardView.setRadius(0);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cardView.getLayoutParams();
		layoutParams.setMargins(0, 0, 0, 0);
		cardView.setLayoutParams(layoutParams);
	}
}
