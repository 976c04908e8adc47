/*
 * Saves ints as four-byte records in a named RMS record store and reads the first one back. The
 * constructor opens the store at once, and store stays null if that fails; addInt and hasRecords
 * check for null and fall back to 0 and false. RMS and stream errors are printed instead of
 * thrown, so callers see only those defaults.
 */
package tank;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class IntRecordStore {
   public RecordStore store;
   private String storeName;


   public IntRecordStore(String storeName) {
      this.storeName = storeName;
      this.store = this.openStore();
   }

   private RecordStore openStore() {
      RecordStore opened = null;
      try {
         // The true flag makes RMS create the store when it does not exist yet.
         opened = RecordStore.openRecordStore(this.storeName, true);
      } catch (RecordStoreFullException e) {
         e.printStackTrace();
      } catch (RecordStoreNotFoundException e) {
         e.printStackTrace();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

      return opened;
   }

   public final int addInt(int value) {
      int recordId = 0;
      if(this.store == null) {
         // 0 signals failure; RMS record ids start at 1, so it never names a real record.
         return recordId;
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         // writeInt emits four big-endian bytes, the layout that readInt in readFirstInt expects.
         out.writeInt(value);
         byte[] data = bytes.toByteArray();
         // The returned id replaces 0 only when the add succeeds.
         recordId = this.store.addRecord(data, 0, data.length);
         out.close();
         bytes.close();
      } catch (IOException e) {
         e.printStackTrace();
      } catch (RecordStoreNotOpenException e) {
         e.printStackTrace();
      } catch (RecordStoreFullException e) {
         e.printStackTrace();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

      return recordId;
   }

   public final boolean hasRecords() {
      boolean hasAny = false;

      try {
         // Testing store first turns a failed open into false rather than an exception.
         if(this.store != null && this.store.getNumRecords() > 0) {
            hasAny = true;
         } else {
            hasAny = false;
         }
      } catch (RecordStoreNotOpenException e) {
         e.printStackTrace();
      }

      return hasAny;
   }

   // Always reads the int stored in record 1
   public final int readFirstInt(int unused) {
      // Stays 0 when the record cannot be read.
      int value = 0;

      try {
         // Since ids start at 1, this is the first record ever added to the store; the argument
         // plays no part.
         byte[] record = this.store.getRecord(1);
         ByteArrayInputStream bytes = new ByteArrayInputStream(record);
         DataInputStream in = new DataInputStream(bytes);
         value = in.readInt();
      } catch (RecordStoreNotOpenException e) {
         e.printStackTrace();
      } catch (InvalidRecordIDException e) {
         e.printStackTrace();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }

      return value;
   }
}
