package com.dalvato.sync.client.media.connector.file;

import android.net.Uri;
import android.provider.MediaStore;

import com.dalvato.sync.client.connector.TConnectorParameters;

/**
 * @brief Classe contenant les paramètres du connecteur
 *
 */
public class TFileParams extends TConnectorParameters {

    /**
     * Type values are bit flags combined with |. TYPE_UNKNOWN is -1, so all its bits are set and
     * getExtensions(TYPE_UNKNOWN) returns all 15 extensions, the same as TYPE_ALL.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_MUSIC = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_PHOTO = 4;
    public static final int TYPE_ALL = TYPE_PHOTO | TYPE_VIDEO | TYPE_MUSIC;
    /**
     * This is the number of single media flags above, not a flag itself.
     */
    public static final int TYPE_COUNT = 3;

	public long TotalSizeMax;

	public String DatabaseName;

	// Si l'utilisateur veut que les fichiers envoyés soient selectionnés
	// parmis une liste precise, il peut remplir ceci.
	// Si cette valeur est a null, kan n'importe quel fichier
	// est envoyé, par exemple tous les fichiers
	public TFileId[] ItemIds;

	public IUploadEvent EventHandler;

	public int MediaType;

	public long SizeMax;

	public String FolderGuid;

	public String DirectoryName;

	public TFileParams(Object a_Context, String a_DbName, int a_Type,
			          TFileId[] a_ItemIds,
			          IUploadEvent a_Handler) {
		super(a_Context);

		this.DatabaseName = a_DbName;
		this.ItemIds = a_ItemIds;
		this.EventHandler = a_Handler;

		this.MediaType = a_Type;
		this.SizeMax = 0;
	}

	/**
	 * Constructeur de la classe TFileParams.
	 * Le connecteur prend tous les fichiers dans le dossier l'utilisateur passe en parametre
	 */
	public TFileParams(Object a_Context, String a_DbName, String a_FolderGuid, String a_DirectoryName) {
		// MediaType stays 0 (TYPE_NONE) here, so getExt() returns null for parameters built this
		// way.
		super(a_Context);

		this.DatabaseName = a_DbName;
		this.FolderGuid = a_FolderGuid;
		this.DirectoryName = a_DirectoryName;

		this.SizeMax = 0;
	}

	/**
	 * @brief Extensions correspondant au type de media des paramètres
	 * @return Outputs the appropriate Media Extensions
	 */
	public String[] getExt() {
		return getExtensions(MediaType);
	}

    /**
     * @brief Permet de récupérer les extensions approprier en fonction d'un type de fichier
     * @see #getExt()
     * @param a_MediaType The request type
     * @return Outputs the appropriate Media Extensions
     */
	public static String[] getExtensions(int a_MediaType) {
		// Lists are joined in the order photo, video, music. Example: TYPE_PHOTO | TYPE_MUSIC (5)
		// gives the 5 photo extensions then the 2 music ones, 7 entries. A type with none of the
		// three bits gives null.
		String[] rc           = null;
		String[] ext_photo    = null;
		String[] ext_video    = null;
		String[] ext_music    = null;

		if ((a_MediaType & TYPE_PHOTO) > 0) {
			ext_photo = getExtPhoto();
			rc = ext_photo;
		}
		if ((a_MediaType & TYPE_VIDEO) > 0) {
			ext_video = getExtVideo();
			// rc is non-null here only when the photo branch ran, so ext_photo is the array to put
			// first.
			if (rc != null) {
				String[] t = ext_photo;
				rc = new String[ext_photo.length + ext_video.length];
				for (int i = 0; i < rc.length; i++) {
					if (i < t.length) {
						rc[i] = t[i];
					} else {
						rc[i] = ext_video[i - t.length];
					}
				}
			} else {
				rc = ext_video;
			}
		}

		if ((a_MediaType & TYPE_MUSIC) > 0) {
			ext_music = getExtMusic();
			if (rc != null) {
				String[] t = rc;

				rc = new String[t.length + ext_music.length];
				for (int i = 0; i < rc.length; i++) {
					if (i < t.length) {
						rc[i] = t[i];
					} else {
						rc[i] = ext_music[i - t.length];
					}
				}
			} else {
				rc = ext_music;
			}
		}

		return rc;
	}
	 /**
     * @brief Permet de récupérer les uri approprier en fonction d'un type de fichier
     * @note Audio files have no URI: null is returned for them
     * @param a_MediaType The request type
     * @return Outputs the appropriate MediaStore URI associated to the MediaType
     */
	public static Uri getMediaUri(int a_MediaType) {
		 Uri _return = null;

		 // The comparison is exact, so a combined mask such as TYPE_ALL yields null, as TYPE_MUSIC
		 // does.
		 if(a_MediaType == TYPE_PHOTO){
			return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		 }

		 if(a_MediaType == TYPE_VIDEO){
			return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		 }

		 return _return;
	}

    /**
     * @brief extract the supported extensions
     * @return Outputs the extension
     */
    public static String[] getExtPhoto() {
    	// Each call builds a new array, so a caller changing the result does not affect later
    	// calls.
    	return new String[] {"jpg", "jpeg", "gif", "bmp", "png"};
    }
    public static String[] getExtVideo() {
    	return new String[] {"3gp", "3gpp", "mp4", "rv", "avi", "mpeg", "mpg", "wmv"};
    }
    public static String[] getExtMusic() {
    	return new String[] {"mp3", "ogg"};
    }

	// renvoie le type de fichier en fonction de son extension
	public static int getFileType(String a_FileName) {
		// init
		int type = TYPE_UNKNOWN;
		String[] photoExt = getExtPhoto();
		String[] videoExt = getExtVideo();
		String[] musicExt = getExtMusic();

		if (a_FileName != null) {
			// The extension is the text after the last dot, compared case-insensitively. "a.JPG"
			// gives TYPE_PHOTO. "a.tar.gz", a name without a dot and a name ending in a dot all
			// give TYPE_UNKNOWN.
			int pointIdx = a_FileName.lastIndexOf('.');
			if (pointIdx > -1) {
				// extract extension without point
				String ext = a_FileName.substring(pointIdx+1);

				// compare ext with lists
				boolean fileTypeFound = false;
				for (int cpt = 0; !fileTypeFound && cpt < photoExt.length; cpt++) {
					if (ext.equalsIgnoreCase(photoExt[cpt])) {
						type = TYPE_PHOTO;
						fileTypeFound = true;
					}
				}
				for (int cpt = 0; !fileTypeFound && cpt < videoExt.length; cpt++) {
					if (ext.equalsIgnoreCase(videoExt[cpt])) {
						type = TYPE_VIDEO;
						fileTypeFound = true;
					}
				}
				for (int cpt = 0; !fileTypeFound && cpt < musicExt.length; cpt++) {
					if (ext.equalsIgnoreCase(musicExt[cpt])) {
						type = TYPE_MUSIC;
						fileTypeFound = true;
					}
				}
			}
		}

		return type;
	}

}
