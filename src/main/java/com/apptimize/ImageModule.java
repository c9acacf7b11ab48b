package com.apptimize;

import android.widget.ImageView;

/** Registers the image properties: an ImageView's image, as the image loader holds it. */
final class ImageModule {
    private ImageModule() {
    }

    static void install(HookList hooks, ImageLoader images) {
        hooks.register(new ConvertedProperty<>("image", ImageView.class, ConverterFactory.create(images.createLoader()),
                view -> view.getDrawable() == null ? null : BitmapUtils.fromDrawable(view.getDrawable()),
                (view, image) -> view.setImageDrawable(image.toDrawable(images.getResources()))));
    }
}
