import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Stores RequestRecord objects in the shared record store held in store. insertRecord and
 * updateRecord serialize a record through writeTo into a byte array, then add it or overwrite its
 * slot; the delete methods remove slots. Each static method first calls
 * DownloadManager2.resetError. On failure it sets lastError to 1 for a full store, 2 for other
 * store errors or 3 for I/O errors, and returns false.
 */
public final class RecordManager implements CommandListener2
{

	/**
	 * Must refer to an open record store before any static method runs, since each one uses it
	 * directly.
	 */
	public static RecordStore store;

    public final void commandAction(MenuCommand command, VisibilityAware visibility)
    {
        // The current screen is popped for every command; only a null command then starts a
        // download, owned by whichever screen is now current.
        ScreenNavigator.popScreen();
        if (command == null) {
            DownloadManager2.setDisplay(ScreenNavigator.getCurrent().getOwner());
            DownloadManager2.addDownload(null, AppUtil.getFileType(null), 0L);
        }
    }

    public static boolean insertRecord(RequestRecord record)
    {

        DownloadManager2.resetError();
        
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(outputStream);
        
        try {        	
        	
        	record.writeTo(out);

            byte[] data = outputStream.toByteArray();
            // addRecord returns the new record ID, kept in slot so that update and delete can find
            // the record later.
            record.slot = store.addRecord(data, 0, data.length);
            
            return true;
            
        } catch (RecordStoreFullException ex) {
        	
            // Caught before RecordStoreException, its superclass, so a full store is reported as 1
            // and not 2.
            DownloadManager2.lastError = 1;
            ex.getMessage();
        	
        } catch (RecordStoreException ex) {

        	DownloadManager2.lastError = 2;
            ex.getMessage();

        } catch (IOException ex) {
        	
            DownloadManager2.lastError = 3;
            ex.getMessage();

        } finally {
        	
            AppUtil.closeQuietly(out);
            AppUtil.closeQuietly(outputStream);
        }
        
        return false;
    }

    public static boolean updateRecord(RequestRecord record)
    {
    	
        // Record IDs start at 1, so a slot of 0 or below means the record was never inserted; the
        // method then returns false with lastError left cleared.
        DownloadManager2.resetError();

        // has record ID
        if (record.slot > 0) {

        	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(outputStream);

            try {
                  
            	record.writeTo(out);
                
                byte[] data = outputStream.toByteArray();

                // setRecord replaces the bytes stored under the existing ID, so slot stays valid.
                store.setRecord(record.slot, data, 0, data.length);

                return true;
                
            } catch (RecordStoreFullException ex) {
            	
                // Unlike the other two cases, this one falls through to the final return false.
                DownloadManager2.lastError = 1;
                ex.getMessage();

            } catch (RecordStoreException ex) {
            	
                DownloadManager2.lastError = 2;
                ex.getMessage();
                return false;

            } catch (IOException ex) {
            	
                DownloadManager2.lastError = 3;
                ex.getMessage();
                return false;
                
            } finally {
            	
                AppUtil.closeQuietly(out);
                AppUtil.closeQuietly(outputStream);
            }
        }

        return false;
    }

    public static boolean deleteRecord(RequestRecord record)
    {
        DownloadManager2.resetError();

        if (record.slot > 0) {
            try {
                store.deleteRecord(record.slot);
                return true;
            } catch (Exception exception) {
            	// Any exception, not only a store error, is reported as code 2.
            	DownloadManager2.lastError = 2;
                exception.getMessage();
            }
        }
        return false;
    }

    public static boolean deleteRecords(RequestRecord[] records)
    {
        DownloadManager2.resetError();

        boolean result = false;
        
        try {
        	
            // Deletes in array order and stops at the first failure; records already deleted stay
            // deleted. The result is true once any deletion succeeded, even if a later one failed,
            // and an empty array gives false.
            for (int i = 0; i < records.length; i++) {
            	
                store.deleteRecord(records[i].slot);
                result = true;
            }
            
        } catch (Exception exception) {
        	
        	DownloadManager2.lastError = 2;
            exception.getMessage();
            
        }
        return result;
    }
    
}
