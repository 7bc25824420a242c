package com.dalvato.sync.client.media.connector.folder;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dalvato.sync.client.engine.encoder.folder.BFolderObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TConnectorCapabilities;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TEncodingInf;
import com.dalvato.sync.client.engine.parser.TFilterCapabilities;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.sync.client.engine.parser.TSyncCapabilities;
import com.dalvato.sync.client.media.provider.MediaTables;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Folder sync connector. Retreive folders from a metadata provider.
 * 
 */
public class BFolderConnector implements IDataConnector {

    // /////////////////////////////////////////////////////////////////////////////////////////////////////
    // ATTRIBUT
    // /////////////////////////////////////////////////////////////////////////////////////////////////////

    private TFolderParameters _parameters;

    private TConnectorCapabilities _capabilities;

    // folder list
    private static final int ID_COLUMN_INDEX = 0;

    private static String[] LIST_ID_PROJECTION = new String[] { BaseColumns._ID };

    private int _listIdCount;

    private ArrayList<TSyncId> _ids;

    private Iterator<TSyncId> _idsEnum;

    private boolean mCleaned;

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // METHODS
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * @brief Initialisation du connecteur. Cette méthode doit être la première
     *        appelée avant toute utilisation de la donnée. Elle a pour but de
     *        permette l'initialisation de la datastore lors de l'instanciation
     *        d'un connecteur On y passe les paramètres du connecteur
     *        spécifique par une hashtable {cléValeur, TConnectorParameters}
     * @param a_Parameters
     *            données d'initialisation du connecteur
     * @exception SyncException
     *                En cas d'erreur d'initialisation
     */
    @Override
    public void init(HashMap a_Parameters, DataInputStream dataInput) throws SyncException {
        // The parameters must be a TFolderParameters stored under key "UI". Every later call reads
        // its Context, DatabaseName, FolderType, Extensions or SizeMax.
        _parameters = (TFolderParameters) a_Parameters.get("UI");
        _capabilities = new TConnectorCapabilities();
        _capabilities.UseHashCode = true;
        _capabilities.UseMapping = false;
        _capabilities.UseSoftDelete = false;
        _capabilities.IsHierarchical = false;

        _capabilities.SupportTruncatedItem = false;

        _capabilities.OneItemPerPackage = false;

        // folder content type
        _capabilities.FolderContentType = null; // folder must not have content
                                                // type when there are no
                                                // subfolders
        // specific content type
        _capabilities.ContentType = "application/vnd.omads-folder+wbxml";

    }

    @Override
    public void initConnector(Object a_Param, int a_DbId, Map a_StrXMLParam,
            Object a_AdditionalParam) throws IOException {
    }

    @Override
    public boolean useNatifSyncAdapter() {
        return false;
    }

    /**
     * @brief méthode retournant les propriétés du connecteur
     * @return les propriétés du connecteur
     */
    @Override
    public final TConnectorCapabilities getCapabilities() {
        return _capabilities;
    }

    /**
     * @brief initialisation d'une synchro
     * @param a_SyncMode
     *            type de synchro (lente, rapide)
     * @return toujours false
     * @exception SyncException
     */
    @Override
    public boolean open(int a_SyncMode) throws SyncException {
        // A slow sync deletes every album row, whatever the FolderType. It sets mCleaned so that
        // createListIds then builds no local inventory. The method always returns false.
        if (PARSERENUM.SyncMode.isSlowMode(a_SyncMode)) {
            // supprime avant le media slow-sync
            Context context = (Context) _parameters.Context;
            ContentResolver cr = context.getContentResolver();

            cr.delete(MediaTables.Albums.CONTENT_URI, null, null);

            mCleaned = true;
        }

        return false;
    }

    /**
     * @brief fin d'utilisation de la donnée
     * @param a_DataOutput
     *            stream de sortie des données
     * @exception SyncException
     *                En cas d'erreur de fermeture
     */
    @Override
    public void close(DataOutputStream a_DataOutput) throws SyncException {
    }

    /**
     * @brief fin d'utilisation du connecteur
     */
    @Override
    public void terminate() {
    }

    /**
     * @brief obtention des propriétés du local data store
     * @return le DataStore retourné contient toutes les informations relatives
     *         à un DataStore. Les summaries (nb d'éléments, dernière
     *         synchronisation...) ne sont pas renseignés.
     */
    @Override
    public TDataStore getDataStore() {
        TDataStore datastore = new TDataStore();

        // informations relatives au datastore
        datastore.SourceRef = _parameters.DatabaseName;
        datastore.EncodingPref = new TEncodingInf();
        // The same content type string is set in init and getSyncFolderCapabilities and checked in
        // setFolder. Incoming items of any other type are rejected, so all four must stay equal.
        datastore.EncodingPref.ContentType = "application/vnd.omads-folder+wbxml";
        datastore.EncodingPref.Version = "1.2";
        // DecodingPref is the same object as EncodingPref, so changing one changes both.
        datastore.DecodingPref = datastore.EncodingPref;
        // supported filter
        datastore.FilterRx = new TEncodingInf();
        datastore.FilterRx.ContentType = "syncml:filtertype-cgi";
        datastore.FilterRx.Version = "1.0";
        datastore.FilterCapabilities = new TFilterCapabilities();
        datastore.FilterCapabilities.Type = "syncml:filtertype-cgi";
        datastore.FilterCapabilities.Version = "1.0";
        // sync supported: refresh from server only
        datastore.SyncModes = new int[] { 205 };
        datastore.SyncCapabilities = new TSyncCapabilities[1];
        datastore.SyncCapabilities[0] = this.getSyncFolderCapabilities();
        datastore.SupportHierarchicalSync = false;
        datastore.MaxGuidSize = 0;

        datastore.Memory = null;
        return datastore;
    }

    /**
     * @brief fixe les propriétés de la synchro
     * @param a_DataStore
     *            propriétés locales
     */
    @Override
    public void setDataStore(TDataStore a_DataStore) {
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////
    // Remote access
    // /////////////////////////////////////////////////////////////////////////////////////////////////////
    private TSyncCapabilities getSyncFolderCapabilities() {
        TSyncCapabilities syncCapabilities = new TSyncCapabilities();

        syncCapabilities.ContentType = "application/vnd.omads-folder+wbxml";
        syncCapabilities.Version = "1.2";
        // These three properties are the name, uid and count that setFolder reads from each
        // decoded item.
        syncCapabilities.Properties = new TProperty[3];
        syncCapabilities.Properties[0] = new TProperty();
        syncCapabilities.Properties[0].Name = "name";

        syncCapabilities.Properties[1] = new TProperty();
        syncCapabilities.Properties[1].Name = "uid";

        syncCapabilities.Properties[2] = new TProperty();
        syncCapabilities.Properties[2].Name = "count";

        return syncCapabilities;
    }

    /**
     * @brief Inventaire de la donnée. Cette opération s'effectue uniquement
     *        avec les connecteurs à hashcode.
     * @param a_SlowSync
     *            indique si inventaire pour synchro lente
     * @param a_Refresh
     *            indique si inventaire pour synchro refresh
     * @param a_LastSync
     *            date de la dernière synchro OU date à laquelle doit uniquement
     *            s'effectuer l'inventaire
     * @exception SyncException
     *                En cas d'erreur pendant l'inventaire
     */
    @Override
    public void createListIds(boolean a_SlowSync, boolean a_Refresh, long a_LastSync)
            throws SyncException {
        // The inventory is only built while _listIdCount is 0. Nothing in this class changes that
        // field.
        if (_listIdCount == 0) {
            // TODO: ajouter recherche dans le provider via le dernier champ
            // lastSync, pour
            // ne prendre qu'a_LastSync.

            if (!a_SlowSync && !a_Refresh) {

                // mCleaned is only ever set to true, by open or by the slow/refresh branch below.
                // After either one, this connector instance never builds an inventory again.
                if (!mCleaned) {

                    String where = null;

                    // The filter matches the _type values setFolder writes: 4 for music folders
                    // and 1 for photo/video folders, with 2 also accepted. Any other FolderType
                    // leaves where null, so every row is listed.
                    if (_parameters.FolderType == TFolderParameters.TYPE_MUSIC) {
                        where = "_type=4";
                    } else if (_parameters.FolderType == TFolderParameters.TYPE_PHOTO_VIDEO) {
                        where = "_type=1 OR _type=2";
                    }

                    Context context = (Context) _parameters.Context;
                    ContentResolver cr = context.getContentResolver();
                    Cursor c = cr
                            .query(MediaTables.Albums.CONTENT_URI, LIST_ID_PROJECTION, where, null, null);

                    // A null cursor leaves _ids as it was.
                    if (c != null) {
                        // listes des folders
                        _ids = new ArrayList<TSyncId>(c.getCount());

                        // parcoure chaque dossier ; pour chacun un nouveau
                        // TSyncId est creee
                        while (c.moveToNext()) {
                            long id = c.getLong(ID_COLUMN_INDEX);
                            // TODO: revoir ce qu'il doit etre envoyé en hashcode
                            _ids.add(new TSyncId(Long.toString(id), 0, 0));
                        }
                        c.close();
                        _idsEnum = _ids.iterator();
                    }
                }
            } else {
                // Delete all entries from provider for slow or refresh sync
                Context context = (Context) _parameters.Context;
                ContentResolver cr = context.getContentResolver();
                // The delete is unfiltered, so music and photo/video albums are both removed.
                cr.delete(MediaTables.Albums.CONTENT_URI, null, null);

                mCleaned = true;
            }
        }
    }

    /**
     * @brief Parcourt de l'inventaire du <b>LocalDataStore</b>, pour les
     *        dossiers. Note: Ne parcourt que les dossiers appartenant à la
     *        racine
     * @return true s'il reste des références dans l'inventaire
     */
    @Override
    public boolean hasNextFolderId() {
        // Le connecteur ne supporte pas de hierarchie de dossiers donc tous les
        // dossiers sont locaux
        return false;
    }

    /**
     * @brief Accession à la prochaine référence de l'inventaire pour le parcourt de l'inventaire du \e
     *        LocalDataStore. Note: ne parcourt que les dossiers de la racine Les références ne comprennent que les
     *        dossiers en passant 'true' à la méthode createListId
     * @return la prochaine référence ou null si la fin de l'inventaire a été atteinte
     */
    @Override
    public TSyncId nextFolderId() {
        return null;
    }

    /**
     * @brief Parcourt de l'inventaire du <b>LocalDataStore</b>. Pour le
     *        connecteur utilisant le hashcode, cette méthode s'utilise après
     *        l'appel à createListIds
     * @return true s'il reste des références dans l'inventaire
     * @see #createListIds(boolean, boolean, long)
     */
    @Override
    public boolean hasNextId() {
        return _idsEnum == null ? false : _idsEnum.hasNext();
    }

    /**
     * @brief Accession à la méthode identifiant l'élément
     * @param a_ExitOnError
     *            Si vrai, force l'arrêt de l'énumération des items Utilisé lors
     *            des méthodes de remplissage multi-item (getEntry(String[]) et
     *            replaceEntry(SyncItemPackage)), lorsqu'une erreur apparaît Le
     *            paramètre n'est utilisé que pour les clients
     * @return retourne la prochaine référence
     * @see #nextId()
     */
    @Override
    public TSyncId nextSyncId(boolean a_ExitOnError) {
        return !hasNextId() ? null : _idsEnum.next();
    }

    /**
     * @brief a <b>*SUPPRIMER*</b>
     * @deprecated a <b>*TO BE DELETED*</b>
     * @see #nextSyncId(boolean)
     */
    @Override
    public String nextId() {
        // deprecated
        return null;
    }

    /**
     * @brief a <b>*SUPPRIMER*</b>
     * @deprecated a <b>*TO BE DELETED*</b>
     * @see #nextId()
     */
    public void closeListeIds() {
    }

    /**
     * @brief refuse de créer l'inventaire des données si trop volumineux en passant a true le paramètre pour forcer l
     *        'utilisation du cache.
     */
    public void disableCache() {
    }

    /**
     * @brief Méthode appelée par le client pour remplacer une entrée
     * @param a_Entry
     *            entrée à remplacer
     * @return toujours 0
     * @exception SyncException
     *                En cas d'échec
     */
    @Override
    public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry) throws SyncException {
        // The row to update is taken from a_Entry.ClientId, not from a_Id. The return value is
        // always 0.
        setFolder(a_Entry, true);
        return 0;
    }

    /**
     * @brief Méthode appelée par le client pour ajouter une entrée
     * @param a_Entry
     *            entrée à ajouter
     * @return Identificateur élément créée
     * @exception SyncException
     *                En cas d'échec
     */
    @Override
    public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_Entry) throws SyncException {
        setFolder(a_Entry, false);
        // setFolder has replaced ClientId with the new row id, so the returned TSyncId points at
        // the inserted row.
        return new TSyncId(a_Entry.ClientId, null, 0, false, true);
    }

    protected void setFolder(TSyncItem a_Entry, boolean a_Update) throws SyncException {
        // A missing or different encoding is rejected with code 9 before anything is decoded or
        // written.
        if (a_Entry.EncodingType == null
                || !a_Entry.EncodingType.equals("application/vnd.omads-folder+wbxml")) {
            throw new SyncException(9);
        }

        BFolderObjectEncoder encoder = new BFolderObjectEncoder();
        // decode runs outside the try below, so whatever it throws is not converted by those
        // handlers.
        encoder.decode(a_Entry.Data);

        String name = encoder.getName();
        String uid = encoder.getUid();
        int count = encoder.getCount();

        // Name and uid are required. Count is stored as decoded.
        if (name == null || uid == null) {
            if (BSyncDBLogger.isInDebugMode()) {
                BSyncDBLogger.error("Invalid item - name = " + name + " - uid = " + uid);
            }
            throw new SyncException(9);
        }

        try {
            ContentValues values = new ContentValues(3);
            values.put("_files_count", count);
            values.put("_guid", uid);
            values.put("_name", name);
            // Photo/video folders are always stored as type 1. Any other FolderType leaves _type
            // unset.
            if (_parameters.FolderType == TFolderParameters.TYPE_MUSIC) {
                values.put("_type", 4);
            } else if (_parameters.FolderType == TFolderParameters.TYPE_PHOTO_VIDEO) {
                values.put("_type", 1);
            }

            Context context = (Context) _parameters.Context;
            ContentResolver cr = context.getContentResolver();

            if (a_Update) {
                // ClientId must parse as a long. A NumberFormatException is caught below and
                // becomes code 9.
                cr.update(ContentUris.withAppendedId(MediaTables.Albums.CONTENT_URI, Long
                        .valueOf(a_Entry.ClientId)), values, null, null);
            } else {
                // If insert returns null, getLastPathSegment throws, and this too ends as code 9.
                Uri uri = cr.insert(MediaTables.Albums.CONTENT_URI, values);
                a_Entry.ClientId = uri.getLastPathSegment();
            }

            a_Entry.Display = name;
            // The connector is not hierarchical, so stored folders are reported as plain items.
            a_Entry.Folder = false;

        } catch (SecurityException e) {
            // SecurityException maps to code 1. Its handler must stay before the general one,
            // because Java rejects a catch of a subclass placed after its superclass.
            if (BSyncDBLogger.isInDebugMode()) {
                BSyncDBLogger.error(e);
            }
            throw new SyncException(1);
        } catch (Exception e) {
            if (BSyncDBLogger.isInDebugMode()) {
                BSyncDBLogger.error(e);
            }
            throw new SyncException(9);
        }
    }

    /**
     * @brief Méthode appelée pour supprimer une entrée sur le serveur
     * @param a_Id
     *            identificateur de l'entrée à supprimer
     * @exception SyncException
     *                En cas d'échec
     */
    @Override
    public void deleteEntry(TSyncId a_Id) throws SyncException {
        deleteEntry(a_Id.getId());
    }

    @Override
    public void deleteEntry(String a_Id) throws SyncException {
        try {
            Context context = (Context) _parameters.Context;
            ContentResolver cr = context.getContentResolver();
            // The id is appended as a raw path segment, unlike the ContentUris form used by
            // update. Any exception becomes code 9.
            cr.delete(Uri.withAppendedPath(MediaTables.Albums.CONTENT_URI, a_Id),
                    null, null);
        } catch (Exception e) {
            if (BSyncDBLogger.isInDebugMode()) {
                BSyncDBLogger.error(e);
            }
            throw new SyncException(9);
        }
    }

    /**
     * @brief méthode appelée pour déplacer une entrée sur
     *        le serveur.
     *        
     */
    @Override
    public void moveEntry(TSyncId a_Id, TSyncId a_ParentId)
            throws SyncException {
        // Le connecteur ne supporte pas de hierarchie de dossiers donc tous les
        // dossiers sont locaux
    }
    /**
     * @brief Lecture de données du serveur
     * @param a_Id
     *            identificateur de la donnée à lire
     * @param a_SizeMax
     *            taille maximale de la donnée à recevoir
     * @param a_Partial
     *            si \e true, l'applicatif peut retourner un item partiel
     * @return retourne les données lues ou \e null si données non trouvées
     * @exception SyncException
     *                En cas d'erreur de lecture
     */
    @Override
    public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial)
            throws SyncException {
        // Should not be called
        return null;
    }

    /**
     * @brief Appelé avant qu'une paire d'entrées soit appelée. S'il reste de la donnée à envoyer, la méthode doit
     *        retourner true
     * @return s'il reste des items à envoyer
     */
    @Override
    public boolean hasMoreData() {
        // The connector does not need this feature
        return false;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////
    // Access methods
    // /////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @brief Obtention de la datasource locale
     * @return Nom de la source de donnée locale
     */
    @Override
    public String getLocalName() {
        // This is the same value as SourceRef in getDataStore.
        return _parameters.DatabaseName;
    }

    /**
     * @brief appelée avant une lève la méthode getEntry en mode packagé
     * @param a_Id
     *            identificateur de la donnée à lire
     */
    public void itemStatus(TSyncId a_Id, int a_nError) {
    }

    /**
     * @brief donne le type de filtre supporté
     * @return la chaîne de caractère décrivant le filtre
     */
    @Override
    public String getFilterRecord() {
        // Example: SizeMax 1000 with Extensions {"mp3", "ogg"} gives
        // "size&LT;1000&AND;EXT&EQ;mp3,ogg". With SizeMax 0 and no extensions the result is an
        // empty string.
        StringBuffer temp = new StringBuffer();

        // Si taille maxi indiquée, on impose la condition aux PC de nous
        // envoyer que
        // des fichiers < à cette taille
        if (_parameters.SizeMax > 0) {
            temp.append("size");
            temp.append("&LT;");
            temp.append(Long.toString(_parameters.SizeMax));
        }
        // verifie s'il y a un filtre sur l'extension
        if (_parameters.Extensions != null && _parameters.Extensions.length > 0) {
            // &AND; is only needed when the size clause was written first.
            if (temp.length() > 0) {
                temp.append("&AND;");
            }
            temp.append("EXT");
            temp.append("&EQ;");
            for (int i = 0; i < _parameters.Extensions.length; i++) {
                // append coma delimitator if not first extension
                if (i > 0) {
                    temp.append(',');
                }
                temp.append(_parameters.Extensions[i]);
            }
        }
        return temp.toString();
    }

    /**
     * @brief donne les noms des champs supportés
     * @return null s'il n'y a pas de filtre sur les champs
     */
    @Override
    public TProperty[] getFilterFields() {
        // We do not manage field filter so no field data property to be sent
        return null;
    }

    /**
     * @brief indique si le connecteur envoie les device informations
     * @return false si les devinfs ne sont pas envoyés
     */
    @Override
    public boolean sendDevInf() {
        return false;
    }

    /**
     * @brief Obtention d'une donnée du serveur
     * @param a_Id
     *            tableau d'identificateurs d'éléments distants
     * @param a_SizeMax
     *            estimation de la taille max des items
     * @return Retourne la donnée lue
     * @exception SyncException
     *                En cas d'erreur de lecture
     */
    @Override
    public TSyncItem getEntry(String[] a_Id, int a_SizeMax) throws SyncException {
        // Not used by FolderConnector
        return null;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Capabilities negotiation related module
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public String getParameters() {
        return null;
    }

    /**
     * @brief indique si la source est vide
     * @return true si la source est vide
     */
    public boolean isEmpty() {
        // Tout le temps à true
        return true;
    }

    /**
     * @return Retourne le nombre total d'éléments de la datastore
     */
    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public void itemStatus(TSyncId id, String serverId, int error) {

    }

}
