package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;

import java.net.URI;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each converter's JSON, with the keys as hidden (empty) as they are: a later put under "" replaces an earlier one. */
@RunWith(RobolectricTestRunner.class)
public class ConvertersTest {
    private final ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication(), new ActivityTracker2(),
            Executors.newSingleThreadExecutor(), new LoaderOptions(), new CacheConfig());

    @Test
    public void stateListDrawablesAreWrittenAsTheirImagesUrisAndReadBack() throws Exception {
        StateListDrawable states = new StateListDrawable();
        BitmapDrawable image = new BitmapDrawable(null, Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888));
        states.addState(new int[] {android.R.attr.state_pressed}, image);
        StateListDrawableConverter converter = new StateListDrawableConverter(loader.createLoader());
        JSONObject json = converter.serialize(new DrawableStates(null, states, null));
        // the image had no URI: the loader now holds it under a data URI of its PNG, written over its size
        URI uri = loader.createLoader().drawableToUri(image);
        assertTrue(uri.toString().startsWith("data:image/png;base64,"));
        assertEquals("{\"\":[{\"\":{\"\":\"" + uri + "\"}}]}", json.toString().replace("\\/", "/"));
        assertEquals(0, converter.deserialize(new JSONObject("{\"\":[]}")).getStateCount());
        try {
            // the state set, the flag and the image are all read from "": the image is not a state set
            converter.deserialize(json);
            fail();
        } catch (JSONException expected) {
        }
        // a colour has no size to draw it at
        states.addState(new int[0], new ColorDrawable(Color.RED));
        try {
            converter.serialize(new DrawableStates(null, states, null));
            fail();
        } catch (ConversionException expected) {
        }
    }

    @Test
    public void imagesAreReadBackByTheirUrisOnly() throws Exception {
        ConverterFactory images = ConverterFactory.create(loader.createLoader());
        BitmapDrawable image = new BitmapDrawable(null, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        JSONObject json = images.serialize(new BitmapOwner(image));
        assertSame(image, images.deserialize(json).toDrawable(null));
        for (String uri : new String[] {"http://localhost/none.png", "not a uri"}) {
            try {
                images.deserialize(new JSONObject().put("", uri));
                fail(uri);
            } catch (ConversionException expected) {
            }
        }
    }

    @Test
    public void colourStateListsIntegersAndNullsConvert() {
        ColorStateListConverter colours = new ColorStateListConverter();
        assertEquals("[10,20,30,40]", colours.serialize(ColorStateList.valueOf(Color.argb(40, 10, 20, 30))).toString());
        assertEquals(Color.rgb(1, 2, 3), colours.deserialize(new JSONArray("[1,2,3,4]")).getDefaultColor());
        IntegerConverter integers = new IntegerConverter();
        assertEquals(Integer.valueOf(5), integers.deserialize(5).getValue());
        assertEquals(Integer.valueOf(7), integers.serialize(new IntValue(null, 7)));
        JsonNullAdapter nulls = new JsonNullAdapter();
        assertSame(JSONObject.NULL, nulls.serialize(nulls.deserialize(JSONObject.NULL)));
    }

    @Test
    public void arraysImageSizesAndDefaultsBuildTheirObjects() throws Exception {
        // an array type's description holds its element type's under ""; each holds its id there last
        assertEquals("{\"\":{\"\":\"id\"}}", new ArrayFieldAdapter(ConverterFactory.imageType).toJson("id").toString());
        BitmapDrawable image = new BitmapDrawable(null, Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888));
        assertEquals("{\"\":2}", new BitmapSizeJson(new BitmapOwner(image), image).toString());
        assertEquals("{\"\":8}", new DefaultJsonObject().toString());
    }
}
