/*
 * Helpers for person records. One is a case-insensitive comparator on each person's pretty
 * description. The other is a lookup that picks the biggest available picture URL: it tries the
 * large, medium and small URL fields in turn, then falls back to the remote image list ordered by
 * a size comparator.
 */
package com.calvovik.android.data.network.dto;

import android.text.TextUtils;

import com.calvovik.dto.client.PersonDTO;
import com.calvovik.dto.client.RemoteImageDTO;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PersonDTOUtil {

    /**
     * A single stateless comparator is reused for every sort.
     */
    private static RemoteImageDTOSizeComparator sRemoteImageDTOSizeComparator = new RemoteImageDTOSizeComparator();

    public static class PersonByNameComparator implements java.util.Comparator<PersonDTO> {

        @Override
        public int compare(PersonDTO dto1, PersonDTO dto2) {
            // Orders people by getPrettyDescription ignoring case, so "alice" and "Alice" compare
            // equal.
            return dto1.getPrettyDescription().compareToIgnoreCase(dto2.getPrettyDescription());
        }

    }

    /**
     * Returns null for a null person or when every source is empty. Example: with an empty large
     * URL and a medium URL of "m.png", the result is "m.png", and neither the small URL nor the
     * remote images are checked.
     */
    public static String getLargestImageUrl(PersonDTO personDTO) {
        String result = null;
        if(personDTO == null) {
            return result;
        }
        result = personDTO.getImgLgUrl();
        if(TextUtils.isEmpty(result)) {
            result = personDTO.getImgMedUrl();
        }
        if(TextUtils.isEmpty(result)) {
            result = personDTO.getImgSmallUrl();
        }
        if(TextUtils.isEmpty(result)) {
            List<RemoteImageDTO> remoteImages = personDTO.getRemoteImages();
            if(remoteImages != null && !remoteImages.isEmpty()) {
                // Collections.sort reorders the list that getRemoteImages returned, in place.
                Collections.sort(remoteImages, sRemoteImageDTOSizeComparator);
                // The sort is ascending, Small=0 to Large=2, so the last index is the largest
                // image.
                RemoteImageDTO largestImage = remoteImages.get(remoteImages.size() - 1);
                result = largestImage.getSourceUrl();
            }
        }
        return result;
    }

    private static class RemoteImageDTOSizeComparator implements Comparator<RemoteImageDTO> {

        @Override
        public int compare(RemoteImageDTO r1, RemoteImageDTO r2) {
            // Sizes map to small ints, so the subtraction cannot overflow. Small against Large
            // gives 0 - 2 = -2, which puts Small first.
            return remoteImageSizeAsInt(r1) - remoteImageSizeAsInt(r2);
        }

        private static int remoteImageSizeAsInt(RemoteImageDTO r) {
            int result;
            switch(r.getSize()) {
            case Large: {
                result = 2;
                break;
            }
            case Medium: {
                result = 1;
                break;
            }
            case Small: {
                result = 0;
                break;
            }
            // Any other size ranks -1, below Small. So such an image is picked only when no image
            // in the list has a known size.
            default: {
                result = -1;
            }
            }
            return result;
        }
    }

}
