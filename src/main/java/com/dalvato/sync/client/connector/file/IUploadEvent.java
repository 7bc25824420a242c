package com.dalvato.sync.client.connector.file;

/**
 * This interface defines methods to get notifications on a file upload.
 */
public interface IUploadEvent {

        /**
         * Called when the upload process starts.
         * @param a_LocalIds local ids of all files to upload
         * @param a_FileSizes sizes of all files to upload
         */
        public void start(long[] a_LocalIds, long[] a_FileSizes);

        /**
         * @param a_FileSize file size.
         * @param a_FileIndex file index in the upload process.
         */
        public void startFile(long a_FileSize, int a_FileIndex);

        /**
         * @param a_FileSize file size.
         * @param a_FileIndex file index in the upload process.
         */
        public void endFile(long a_FileSize, int a_FileIndex);

        /**
         * @param a_Ok acknowledgement that all is ok.
         */
        public void end(boolean a_Ok);
}
