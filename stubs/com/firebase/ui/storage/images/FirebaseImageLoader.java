/*
 * Stand-in for FirebaseUI's FirebaseImageLoader: a Glide 3.7.0 stream loader for storage references of
 * the Firebase Storage stand-in. It reads the stored file, which lies at the reference's path under the
 * storage folder (system property "firebase.storage.dir", default "firebase-storage" under
 * java.io.tmpdir, the same rule as com.google.firebase.storage.FirebaseStorage).
 */
package com.firebase.ui.storage.images;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FirebaseImageLoader implements StreamModelLoader<StorageReference> {

    @Override
    public DataFetcher<InputStream> getResourceFetcher(StorageReference model, int width, int height) {
        return new StoredFileFetcher(model);
    }

    private static class StoredFileFetcher implements DataFetcher<InputStream> {
        private final StorageReference reference;
        private InputStream stream;

        StoredFileFetcher(StorageReference reference) {
            this.reference = reference;
        }

        @Override
        public InputStream loadData(Priority priority) throws Exception {
            File folder = new File(System.getProperty("firebase.storage.dir",
                    new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath()));
            stream = new FileInputStream(new File(folder, reference.getPath()));
            return stream;
        }

        @Override
        public void cleanup() {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        public String getId() {
            return reference.getPath();
        }

        @Override
        public void cancel() {
        }
    }
}
