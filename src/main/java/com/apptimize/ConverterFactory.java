package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

/** Images as JSON, through a ConverterSource: an image is written as its size and URI, and read back by its URI. */
final class ConverterFactory implements JsonConverter2<JSONObject, BitmapOwner> {
    // the URI's key and the image type's name, hidden (empty)
    private static final String URI_KEY = "";
    /** the image value type */
    static final ValueHolder<BitmapOwner> imageType = new ValueHolder<>("", BitmapOwner.class);
    private final ConverterSource source;

    private ConverterFactory(ConverterSource source) {
        this.source = source;
    }

    static ConverterFactory create(ConverterSource source) {
        return new ConverterFactory(source);
    }

    /** A drawable without a URI is given one by the source first. */
    @Override
    public JSONObject serialize(BitmapOwner image) {
        URI uri = source.drawableToUri(image.drawable);
        if (uri == null) {
            source.putDrawable(image.drawable);
            uri = source.drawableToUri(image.drawable);
        }
        return new BitmapSizeJson(image, image.drawable).put(URI_KEY, String.valueOf(uri));
    }

    /** @throws ConversionException when the URI is not one, or the source has no drawable for it */
    @Override
    public BitmapOwner deserialize(JSONObject json) {
        String uri = json.getString(URI_KEY);
        Drawable drawable;
        try {
            drawable = source.uriToDrawable(new URI(uri));
        } catch (URISyntaxException e) {
            throw new ConversionException(e.getMessage());
        }
        if (drawable == null) {
            throw new ConversionException("No image for " + uri);
        }
        return BitmapUtils.fromDrawable(drawable);
    }

    @Override
    public Class<JSONObject> getJsonClass() {
        return JSONObject.class;
    }

    @Override
    public Class<BitmapOwner> getValueClass() {
        return BitmapOwner.class;
    }
}
