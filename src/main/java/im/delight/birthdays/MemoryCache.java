package im.delight.birthdays;

import android.graphics.Bitmap;

import im.delight.birthdays.util.Contact;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A basic cache that can hold a limited number of bitmaps in memory
 */
public class MemoryCache {
    
	/** the internal cache as a map */
    private Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
    /** the number of bytes currently in use */
    private long size = 0;
    /** the maximum number of bytes that can be in use */
    private long mLimit = 1024 * 1024 * 4; // the default limit is 4 MiB
    
    /**
     * Returns the bitmap that is currently stored for the given contact
     * 
     * @param contact the contact for which to retrieve the bitmap
     * @return the bitmap or {@code null}
     */
    public Bitmap get(final Contact contact) {
    	Bitmap bitmap = null;
    	
        try {
			bitmap = contact == null ? null : !cache.containsKey(String.valueOf(contact.hashCode())) ? null : cache.get(String.valueOf(contact.hashCode()));
		}
		catch (final NullPointerException e) {
			
		}
		
		return bitmap;
    }
    
    /**
     * Removes the bitmap that is currently stored for the given contact
     * 
     * @param contact the contact whose bitmap to remove
     */
    public void remove(final Contact contact) {
        size -= getSizeInBytes(cache.remove(String.valueOf(contact.hashCode())));
    }
    
    /**
     * Stores the given bitmap for the given contact
     * 
     * @param contact the contact for which to store the bitmap
     * @param bitmap the bitmap to store
     */
    public void put(final Contact contact, final Bitmap bitmap) {
		if (contact == null || bitmap == null) {
			return;
		}
    	
		try {
			final String key = String.valueOf(contact.hashCode());
			
			if (cache.containsKey(key)) {
				// The old bitmap's bytes are subtracted before it is replaced, so size counts only
				// stored bitmaps.
				size -= getSizeInBytes(cache.get(key));
			}
			
			cache.put(key, bitmap);
			
			size += getSizeInBytes(bitmap);
			
			checkSize();
		}
		catch (final Throwable t) {
			
		}
    }
    
    /**
     * Removes entries from the cache to keep its size below {@link #mLimit}
     */
    private void checkSize() {
		// Evicts from the oldest entry until size is within the limit. A single bitmap larger than
		// the limit empties the cache, itself included.
		if (size > mLimit) {
			// The synchronized map must be locked by hand while it is iterated
			synchronized (cache) {
				// least recently accessed item will be the first one iterated
				final Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();
				
				while (iter.hasNext()) {
					final Map.Entry<String, Bitmap> entry = iter.next();
					
					size -= getSizeInBytes(entry.getValue());
					
					iter.remove();
					
					if (size <= mLimit) {
						break;
					}
				}
			}
		}
    }
    
    /**
     * Empties the entire cache
     */
    public void clear() {
    	try {
			cache.clear();
			size = 0;
		}
		catch (final NullPointerException e) {
			
		}
    }
    
    /**
     * Returns the size of the given bitmap
     * 
     * @param bitmap the bitmap to examine, may be {@code null}
     * @return the number of bytes required by the bitmap (possibly {@code 0})
     */
    private static long getSizeInBytes(final Bitmap bitmap) {
    	// For example, a 100x100 ARGB_8888 bitmap has 400 row bytes times 100 rows, which gives
    	// 40,000 bytes.
    	return bitmap == null ? 0 : bitmap.getRowBytes() * bitmap.getHeight();
    }
    
}
