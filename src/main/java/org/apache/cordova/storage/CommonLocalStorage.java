/*
 * Exposes a JavaScript-facing key/value string store, implemented as a Cordova plugin over the
 * default book of the Paper library. execute maps the action name to an ActionId, immediately
 * sends a kept NO_RESULT, then runs handleAction on the Cordova thread pool, which sends the final
 * result or passes a failure to handleException. Whenever Paper holds no keys, init copies entries
 * from a serialized HashMap file into Paper; clear deletes that file, a second storage file and
 * the Paper book, in that order. The remaining members read an older store whose secret key is
 * unwrapped with an RSA key pair kept in the Android keystore.
 */
package org.apache.cordova.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;

import com.quadelin.shiji.MyApplication;
import com.quadelin.utils.LogUtil;

import io.paperdb.Paper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonLocalStorage extends CordovaPlugin {
    /**
     * Only COMMONLOCALSTORAGEFILE is migrated into Paper; SECURELOCALSTORAGEFILE is deleted by
     * clear or decrypted by readAndDecryptStorage, and SECURELOCALSTORAGEKEY holds the RSA-wrapped
     * secret key that getSecretKey reads.
     */
    private static final String SECURELOCALSTORAGEFILE = "secureLocalStorage.sdat";
    private static final String COMMONLOCALSTORAGEFILE = "commonLocalStorage.sdat";
    private static final String SECURELOCALSTORAGEKEY = "secureLocalStorage.kdat";
    private static final String SECURELOCALSTORAGEALIAS = "SECURELOCALSTORAGEPPKEYALIAS";
    /**
     * Very simple enumeration to handle the possible actions
     */
    public enum ActionId
    {
        /**
         * Returned by getActionId for any unrecognised action name, which makes execute return
         * false.
         */
        ACTION_NONE,
        ACTION_CLEARIFINVALID,
        ACTION_CLEAR,
        ACTION_GETITEM,
        ACTION_SETITEM,
        ACTION_REMOVEITEM
    }


    private CordovaInterface _cordova;
    /**
     * Static, so once getSecretKey succeeds the key is shared by every instance of the plugin for
     * the life of the process; nothing here resets it.
     */
    private static SecretKey _key;
    /**
     * Set in initialize and again in init, both times to the same path in the app's private files
     * directory.
     */
    File storageFile;

    KeyStore keyStore;
    /**
     * Overwritten by each load in init or clearIfInvalid; an unreadable file leaves it as an empty
     * map.
     */
    HashMap<String,String> dataMap;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        super.initialize(cordova, webView);

        // cache the CordovaInterface
        _cordova = cordova;
        storageFile = cordova.getContext().getFileStreamPath(COMMONLOCALSTORAGEFILE);

        // Migration runs only while Paper holds no keys, so after the first write the old map file
        // is never re-read.
        if (Paper.book().getAllKeys() == null||  Paper.book().getAllKeys().isEmpty())
        {
            // Migrate the stored data into Paper if Paper is still empty
            init(_cordova.getContext());
        }

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    private ActionId getActionId(String action)
    {
        if      (action.equals("clear"))                return ActionId.ACTION_CLEAR;
        else if (action.equals("getItem"))              return ActionId.ACTION_GETITEM;
        else if (action.equals("setItem"))              return ActionId.ACTION_SETITEM;
        else if (action.equals("removeItem"))           return ActionId.ACTION_REMOVEITEM;
        else if (action.equals("clearIfInvalid"))       return ActionId.ACTION_CLEARIFINVALID;
        else                                            return ActionId.ACTION_NONE;
    }


    /**
     * Serialises handleAction runs on the thread pool so that a migration, a clear and Paper reads
     * or writes of this instance do not interleave.
     */
    private final ReentrantLock lock = new ReentrantLock();

    public class SecureLocalStorageException
            extends Exception
    {
        public SecureLocalStorageException(String message)
        {
            super(message);
        }
        public SecureLocalStorageException(String message, Exception ex)
        {
            super(message, ex);
        }
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext)
            throws JSONException
    {
        final ActionId actionId = this.getActionId(action);
        // should have an action
        if (actionId == ActionId.ACTION_NONE)
        {
            // Returning false lets Cordova report the action as unknown to JavaScript, and no
            // background work is queued.
            return false;
        }

        // execute all work async
        final PluginResult pNoResult = new PluginResult(PluginResult.Status.NO_RESULT);
        // set to keep callback so we can return any number of results to the JavaScript layer
        pNoResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pNoResult);

        // execute the method in a background thread
        _cordova.getThreadPool().execute(new Runnable()
        {
            @Override
            public void run() {
                // Stays empty when args has no first element, so clear and clearIfInvalid still
                // work without a key, while getItem, setItem and removeItem fail with "Key is
                // empty or null".
                String key = "";
                try {
                    key = args.getString(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try
                {
                    // Every path in handleAction sends exactly one final result with keepCallback
                    // false, either directly or through handleException, which closes the callback
                    // kept open above.
                    handleAction(actionId, key, args, callbackContext);
                }
                catch (SecureLocalStorageException sslEx)
                {
                    handleException(sslEx, callbackContext);
                }
                catch (JSONException jsonEx)
                {
                    handleException(jsonEx, callbackContext);
                }
            }
        });

        // always TRUE here -> check on handling for JavaScript
        return true;
    }

    private void handleAction(final ActionId actionId, final String key, JSONArray args, final CallbackContext callbackContext)
            throws SecureLocalStorageException, JSONException
    {
        // API level sanity check
        if (Build.VERSION.SDK_INT < 18)
        {
            // Thrown before the lock is taken, so nothing needs unlocking on this path.
            throw new SecureLocalStorageException("Invalid API Level (must be >= 18");
        }
        this.lock.lock();
        try
        {
            // After a clear the Paper book is empty but the map file is already deleted, so init
            // finds no file and copies nothing.
            if (Paper.book().getAllKeys() == null||  Paper.book().getAllKeys().isEmpty())
            {
                // Migrate the stored data into Paper if Paper is still empty
                init(_cordova.getContext());
            }


            PluginResult result;
            if (actionId == ActionId.ACTION_CLEAR)
            {
                this.clear(storageFile);
                result = new PluginResult(PluginResult.Status.OK);
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
            }
            else if (actionId == ActionId.ACTION_CLEARIFINVALID)
            {
                LogUtil.d("ACTION_CLEARIFINVALID!!!");
                try
                {
                    if (storageFile.exists())
                    {
                        // The loaded map is unused here; the call only refreshes dataMap before
                        // the age check.
                        dataMap = loadData(MyApplication.getApplication(),  COMMONLOCALSTORAGEFILE );
                        // Don't currently do anything with returned data here
                        // Only clear if data is older than 10 days or fails to read\write
                        if ((new Date().getTime() - storageFile.lastModified()) > 864000000)
                        {
                            this.clear(storageFile);
                        }
                    }

                }
                catch (SecureLocalStorageException ssEx)
                {
                    // loadData reports read failures by returning an empty map rather than
                    // throwing, so this handler is reached when the inner clear throws; a second
                    // failure here propagates to execute's error path.
                    this.clear(storageFile);
                }

                result = new PluginResult(PluginResult.Status.OK);
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
            }
            else
            {
                // These operations require a "key" parameter (should really check in JavaScript)
                if ((key == null) || (key.length() == 0))
                {
                    throw new SecureLocalStorageException("Key is empty or null");
                }

                // next we can check by operation
                String keyVal;

                if (actionId == ActionId.ACTION_GETITEM) {
                    // A key Paper has never stored comes back as Paper's absent value rather than
                    // the empty string that the public getItem substitutes.
                    keyVal = Paper.book().read(key);
                    result = new PluginResult(PluginResult.Status.OK, keyVal);
                    // set to not keep callback
                    result.setKeepCallback(false);
                    callbackContext.sendPluginResult(result);
                } else if (actionId == ActionId.ACTION_SETITEM) {
                    // A missing second argument throws JSONException here, before anything is
                    // written, and execute reports it as an error.
                    String data = args.getString(1);
                    Paper.book().write(key, data);
                    result = new PluginResult(PluginResult.Status.OK);
                    // set to not keep callback
                    result.setKeepCallback(false);
                    callbackContext.sendPluginResult(result);
                } else if (actionId == ActionId.ACTION_REMOVEITEM) {
                    // Only the Paper entry is removed; the map file, if it still exists, keeps its
                    // copy of the key.
                    Paper.book().delete(key);
                    result = new PluginResult(PluginResult.Status.OK);
                    result.setKeepCallback(false);
                    callbackContext.sendPluginResult(result);
                }
            }
        }
        finally
        {
            // Released in finally so an exception from any action cannot leave later tasks blocked
            // on the lock.
            this.lock.unlock();
        }
    }

    /**
     * Sends the failure to JavaScript as an error object with "message" and "trace" (the full
     * stack trace as text), closing the callback.
     */
    private void handleException(Exception ex, CallbackContext callbackContext)
    {
        PluginResult result;
        JSONObject jsEx = new JSONObject();

        try
        {
            jsEx.put("message", ex.getMessage());
            jsEx.put("trace", Log.getStackTraceString(ex));
            result = new PluginResult(PluginResult.Status.ERROR, jsEx);
        }
        catch (JSONException e)
        {
            // Falls back to the bare message string if building the JSON object fails.
            result = new PluginResult(PluginResult.Status.ERROR, ex.getMessage());
        }

        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Copies every entry of the map file into Paper; keys already present in Paper are overwritten
     * by the file's values, and a missing file leaves Paper untouched.
     */
    private void init(Context context)
    {
        storageFile = context.getFileStreamPath(COMMONLOCALSTORAGEFILE);
        if(storageFile.exists())
        {
            dataMap = loadData(MyApplication.getApplication(),  COMMONLOCALSTORAGEFILE );

            LogUtil.d("getItem----hash map size::"+dataMap.size());

            // copy every stored entry into Paper
            for (Map.Entry<String, String> entry : dataMap.entrySet()) {
                LogUtil.d("getItem----"+entry.getKey()+"/"+entry.getValue());
                Paper.book().write(entry.getKey(),  entry.getValue());
            }
        }
    }

    /**
     * Deserialises the whole file as one HashMap; any failure, such as a missing file, a corrupt
     * stream or a different object type, is logged and yields an empty map, so callers never see
     * an exception.
     */
    private HashMap loadData(Context context, String fileName) {
        HashMap hashMap = new HashMap();
        try {
            FileInputStream fis = context.openFileInput(fileName);
            if (fis != null) {
                try (ObjectInputStream ois = new ObjectInputStream(fis)) {
                    hashMap = (HashMap) ois.readObject();
                } finally {
                    fis.close();
                }
            }
            return hashMap;
        } catch (Exception e) {
            e.printStackTrace();
            return new HashMap();
        }
    }

    private HashMap loadDataFromOldFile(Context context)
    {
        try {
            keyStore = initKeyStore();
            dataMap = readAndDecryptStorage(context, keyStore);
        } catch (SecurityException sEx) {
            sEx.printStackTrace();
        } catch (SecureLocalStorageException  ssEx) {
            ssEx.printStackTrace();
        }

        return null;

    }

    /**
     * Deletes the map file, then the older storage file, then the Paper book; a failed delete
     * throws before the later steps run, leaving Paper intact.
     */
    private void clear(File storageFile)
            throws SecureLocalStorageException
    {
        // attempt to delete the file where we store data
        if(storageFile.exists())
        {
            if (!storageFile.delete())
            {
                throw new SecureLocalStorageException("Could not delete storage file");
            }
        }

        // Also delete the old secure storage file
        File oldFile = MyApplication.getApplication().getFileStreamPath(SECURELOCALSTORAGEFILE);
        if(oldFile.exists())
        {
            if (!oldFile.delete())
            {
                throw new SecureLocalStorageException("Could not delete oldfile storage file");
            }
        }

        try
        {
            // Failures while destroying the Paper book are only logged, so clear still reports
            // success once both files are gone.
            Paper.book().destroy();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    /**
     * Opens the Android keystore and, only when the alias is absent, generates an RSA key pair
     * under it; any failure is wrapped in SecureLocalStorageException. It calls _cordova, so
     * initialize must have run first.
     */
    @TargetApi(18)
    private KeyStore initKeyStore()
            throws SecureLocalStorageException
    {
        try
        {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if(ks.containsAlias(SECURELOCALSTORAGEALIAS) == false)
            {
                // Key is valid for 3 years
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The certificate is valid from now until three years later; this does not affect
                // a key pair that already exists under the alias.
                end.add(Calendar.YEAR, 3);

                // Generate new keys (Private\Public keys)
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(_cordova.getActivity())
                        .setAlias(SECURELOCALSTORAGEALIAS)
                        .setSubject(new X500Principal(String.format("CN=%s, O=%s", "SecureLocalStorage", _cordova.getActivity().getBaseContext().getPackageName())))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                generator.initialize(spec);

                generator.generateKeyPair();
            }
            return ks;
        }
        catch (Exception ex)
        {
            throw new SecureLocalStorageException("Could not initialize keyStore", ex);
        }
    }

    /**
     * Reads Paper directly, without the lock or the migration check in handleAction, and maps a
     * missing key to "", for example "abc" unknown gives "". The context parameter is unused.
     */
    public String getItem(Context context, String key)
            throws SecureLocalStorageException, JSONException
    {
        String decryptedData;


        decryptedData = (String) Paper.book().read(key)!=null? (String) Paper.book().read(key):"";

        LogUtil.d("getItem4 key:"+key+"  value:"+decryptedData);

        return decryptedData;
    }

    /**
     * Like removeItem below, writes the default Paper book directly and bypasses handleAction's
     * lock and migration check.
     */
    public void setItem(Context context, String key, String data)
            throws SecureLocalStorageException
    {
        Paper.book().write(key, data);
    }

    public void removeItem(Context context, String key)
            throws SecureLocalStorageException
    {
        Paper.book().delete(key);
    }

    /**
     * Runs clear on the map file, logging instead of rethrowing if a delete fails.
     */
    public void clearFile()
    {
        try
        {
            this.clear(MyApplication.getApplication().getFileStreamPath(COMMONLOCALSTORAGEFILE));
        }
        catch(SecureLocalStorageException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached _key when set; otherwise it decrypts the key file with the RSA private
     * key under SECURELOCALSTORAGEALIAS and caches the result, so later calls skip the keystore
     * and the file.
     */
    private SecretKey getSecretKey(KeyStore keyStore)
            throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IOException, ClassNotFoundException {

        if (_key != null)
        {
            return _key;
        }
        // Load the stored SecretKey, decrypting it with the RSA private key
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(SECURELOCALSTORAGEALIAS, null);
        FileInputStream fis = _cordova.getActivity().openFileInput(SECURELOCALSTORAGEKEY);
        SecretKey secretKey;
        try
        {
            // Now decryption of the secret key can occur using the embedded RSA
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
            CipherInputStream cis = new CipherInputStream(fis, cipher);
            try
            {
                // The decrypted stream holds one serialised SecretKey object; closing cis in
                // finally also releases the cipher stream before fis is closed.
                secretKey = (SecretKey) new ObjectInputStream(cis).readObject();
            }
            finally
            {
                cis.close();
            }
        }
        finally
        {
            fis.close();
        }
        _key = secretKey;
        return secretKey;
    }

    /**
     * Decrypts the whole older storage file with the secret key and deserialises it as a HashMap
     * of strings; any failure along the way, including a missing key file, is rethrown as
     * SecureLocalStorageException.
     */
    private HashMap<String, String> readAndDecryptStorage(Context context, KeyStore keyStore)
            throws SecureLocalStorageException
    {
        try
        {
            SecretKey secretKey = getSecretKey(keyStore);

            // Read the encrypted file in and decrypt using the secret key we just loaded above
            FileInputStream fis = context.openFileInput(SECURELOCALSTORAGEFILE);
            ArrayList<Byte> data = new ArrayList<Byte>();
            try
            {
                int b;
                Cipher output = Cipher.getInstance("DES");
                output.init(Cipher.DECRYPT_MODE, secretKey);
                CipherInputStream cis = new CipherInputStream(fis, output);
                try
                {
                    // Reads one byte at a time until the cipher stream signals end of data with
                    // -1, collecting the decrypted bytes.
                    while ((b = cis.read()) != -1)
                    {
                        data.add((byte)b);
                    }

                }
                finally
                {
                    cis.close();
                }
            }
            finally
            {
                fis.close();
            }

            // Convert the byte list to an array
            byte[] dataBytes = new byte[data.size()];
            // Copies the boxed byte list into a primitive array that ByteArrayInputStream can
            // read.
            for(int i=0; i< dataBytes.length; i++){
                dataBytes[i] = data.get(i);
            }


            // attempt to read the decrypted map with an ObjectInputStream
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(dataBytes));

            try
            {
                return (HashMap<String, String>) ois.readObject();
            }
            finally
            {
                ois.close();
            }




        }
        catch (Exception ex)
        {
            Log.e("SecureStorage", "Write", ex);
            // Wraps the cause so callers receive a single exception type whatever step failed.
            throw new SecureLocalStorageException("Error decrypting storage", ex);
        }
    }
}
