/*
 * Holds a recipient's name, email and image URL on top of AbstractDTO. It derives a display label
 * from them and supplies a comparator that sorts recipients by that label.
 */
package com.calvovik.android.data.model;

import com.calvovik.dto.client.AbstractDTO;

import java.util.Comparator;

public class Recipient extends AbstractDTO {
    String name;
    String email;
    String img_url;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getImgUrl() {
        return img_url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setImgUrl(String img_url) {
        this.img_url = img_url;
    }

    /**
     * Prefers a non-empty name, then a non-empty email, and otherwise returns the empty string, so
     * the result is never null. A recipient with an empty name but an email gets the email.
     */
    public String getPrettyDescription() {
        String authorInfo;
        if (getName() != null && getName().length() != 0) {
            authorInfo = getName();
        } else if (getEmail() != null && getEmail().length() != 0) {
            authorInfo = getEmail();
        } else {
            authorInfo = "";
        }
        return authorInfo;
    }

    /**
     * Compares labels ignoring case, so two recipients with neither name nor email tie, and names
     * differing only in case sort as equal.
     */
    public static class RecipientByNameComparator implements Comparator<Recipient> {
        @Override
        public int compare(Recipient recipient, Recipient recipient2) {
            return recipient.getPrettyDescription()
                    .compareToIgnoreCase(recipient2.getPrettyDescription());
        }
    }
}
