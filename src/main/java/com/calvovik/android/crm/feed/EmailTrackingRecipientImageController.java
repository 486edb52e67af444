package com.calvovik.android.crm.feed;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.util.Log;

import com.google.common.base.Objects;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.loader.ContactIQImageLoader;
import com.calvovik.android.data.loader.ContactImageLoader;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.dto.client.EmailTrackingDTO.MessagePixelDTO;
import com.calvovik.dto.client.feed.FeedEmailTrackingDTO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** manages recipients images for EmailTrackingViewHolders */
class EmailTrackingRecipientImageController implements Loader.OnLoadCompleteListener<Map<String, String>> {

  /**
   * Holders waiting for an image, keyed by the main recipient email. HashMultimap stores a given
   * holder at most once per email.
   */
  private final Multimap<String, EmailTrackingViewHolder> mEmailToHolders =
      HashMultimap.create();

  /** This field is used to track which loaders we are still listening to callbacks from. */
  private final Set<Loader<Map<String, String>>> mRegisteredLoaders = new HashSet<>();

  private RIQDefaultSharedPreferences mRIQDefaultSharedPreferences;

  private final Context mContext;

  public EmailTrackingRecipientImageController(Context context) {
    this.mContext = context;

    this.mRIQDefaultSharedPreferences = RIQDefaultSharedPreferences.getInstance(context);
  }

  public void bind(EmailTrackingViewHolder holder, FeedEmailTrackingDTO data) {
    MessagePixelDTO pixel = data.getPixel();

    final MessagePixelDTO currentPixel = getCurrentPixel(holder);

    // Only a pixel with exactly one recipient gets a contact image. A new load starts only when
    // nothing was bound before or the main recipient changed, so rebinding the same recipient
    // keeps the image already shown.
    if (shouldShowContactImage(pixel)) {
      if (currentPixel == null || hasDifferentMainRecipient(pixel, currentPixel)) {
        holder.clearRecipientImage();
        asyncSetRecipientImage(holder, pixel);
      }
    } else {
      // the pixel does not have exactly one recipient, so we should not show a contact image
      holder.clearRecipientImage();
    }
  }

  private void asyncSetRecipientImage(EmailTrackingViewHolder holder, MessagePixelDTO pixel) {
    String recipientEmail = EmailTrackingViewHolder.getMainRecipient(pixel);

    if (mRIQDefaultSharedPreferences.isSalesforceOrganization()) {
        // The id-0 loader gets every email that currently has waiting holders. The new recipient
        // is put into the map only after this, so it is not in this list.
        ArrayList<String> emails = new ArrayList<>(mEmailToHolders.keySet());
        AsyncTaskLoader<Map<String, String>> loader =
                new ContactIQImageLoader(mContext, emails);

        registerLoader(0, loader);
        loader.startLoading();
    } else if (mRIQDefaultSharedPreferences.isCalvoVikOrganization()) {
      final AsyncTaskLoader<Map<String, String>> loader =
              new ContactImageLoader(mContext, recipientEmail);

      registerLoader(1, loader);

      loader.startLoading();
    }

    // The holder is recorded for every call, even when neither organization type matched and no
    // loader was started.
    mEmailToHolders.put(recipientEmail, holder);
  }

  @Override
  public void onLoadComplete(Loader<Map<String, String>> loader, Map<String, String> webUrlImagesMap) {
    // The listener is removed before the results are used, so each registered loader delivers to
    // this controller only once.
    unregisterListener(loader);

    if (webUrlImagesMap != null) {
      final int id = loader.getId();
      switch (id) {

        case 0:
          for (Map.Entry<String, String> entry : webUrlImagesMap.entrySet() ) {
            // Id-0 results are paths. A leading slash is added when missing before
            // NetworkUtil.getWebUrl builds the URL; for example, "img/a.png" becomes "/img/a.png".
            setImageViewHolderByEmail(entry.getKey(), NetworkUtil.getWebUrl(entry.getValue().startsWith("/")? entry.getValue() : "/" + entry.getValue()));
          }
          break;

        case 1:
          // Id-1 results are looked up by the email the ContactImageLoader was created with.
          final String email = getEmailFromLoader(loader);
          setImageViewHolderByEmail(email, webUrlImagesMap.get(email));
          break;
      }
    }
  }

  /**
   * @param email this parameter should be the e-mail this loader you're trying to bind was for
   * @param webUrl if present, picasso will attempt to fetch the image from this web url.  if
   * null, the default icon from that holder will be used.
   */
  private void setImageViewHolderByEmail(String email, String webUrl) {
    for (EmailTrackingViewHolder holder : mEmailToHolders.get(email)) {
      // A holder may have been rebound to another recipient while the load ran. Only holders still
      // showing this email get the image.
      if (Objects.equal(holder.getCurrentMainRecipientEmail(), email)) {
        holder.setRecipientImage(webUrl);
      }
    }
    // All waiting holders for this email are dropped after one result, so a later bind must start
    // a new load.
    mEmailToHolders.removeAll(email);
  }

    /**
   * @param loader the loader to remove
   */
  private void unregisterListener(Loader<Map<String, String>> loader) {
    int id = loader.getId();
    // Only loaders with id 0 or 1 are tracked in mRegisteredLoaders. Any other loader is still
    // unregistered, with a warning.
    if (id == 1 ||
        id == 0) {
      if (mRegisteredLoaders.contains(loader)) {
        loader.unregisterListener(this);
        mRegisteredLoaders.remove(loader);
      }
    } else {
      Log.w("EmailTrackRecipImages", "unregistering unknown loader");
      loader.unregisterListener(this);
    }
  }

  /**
   * @param id the listener id that you're looking for
   * @param loader the loader that will be passed back to you in the "onComplete method"
   */
  private void registerLoader(int id, Loader<Map<String, String>> loader) {
    int loaderId = loader.getId();
    if (loaderId == 1 || loaderId == 0) {
      mRegisteredLoaders.add(loader);
      loader.registerListener(id, this);
    } else {
      Log.w("EmailTrackRecipImages", "registering unknown loader");
      loader.registerListener(id, this);
    }
  }

  private MessagePixelDTO getCurrentPixel(EmailTrackingViewHolder holder) {
    return (holder.getCurrentlyBoundData() != null) ?
        ((holder.getCurrentlyBoundData()).getPixel()) : null;
  }

  private boolean hasDifferentMainRecipient(MessagePixelDTO pixel,
      MessagePixelDTO currentPixel) {
    String bindingMainRecipient =
        EmailTrackingViewHolder.getMainRecipient(pixel);
    String currentlyBoundMainRecipient =
        EmailTrackingViewHolder.getMainRecipient(currentPixel);
    return !Objects.equal(bindingMainRecipient, currentlyBoundMainRecipient);
  }

  private boolean shouldShowContactImage(MessagePixelDTO pixel) {
    return EmailTrackingViewHolder.getRecipientCount(pixel) == 1;
  }

  private String getEmailFromLoader(Loader<Map<String, String>> loader) {
    if (loader instanceof ContactImageLoader) {
      return ((ContactImageLoader)loader).getEmail();
    } else {
      Log.w("EmailTrackRecipImages", "getEmailFromLoader called but email in loader " + loader);
      return null;
    }
  }

  /** forgets all pending holders and unregisters any listeners we registered on the loaders */
  public void unbindAll() {
    mEmailToHolders.clear();
    // Unregistering stops callbacks from loaders that are still running, so no holder receives an
    // image after unbindAll.
    for (Loader<Map<String, String>> loader : mRegisteredLoaders) {
      loader.unregisterListener(this);
    }
    mRegisteredLoaders.clear();
  }
}
