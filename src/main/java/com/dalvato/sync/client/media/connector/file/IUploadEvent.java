package com.dalvato.sync.client.media.connector.file;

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
         * @param a_Id the file's id.
         * @param a_Type the file's type.
         * @param a_Err the file's status.
         */
        public void endFile(long a_Id, int a_Type, int a_Err);

        /**
         * @param a_Ok acknowledgement that all is ok.
         */
        public void end(boolean a_Ok);
}
