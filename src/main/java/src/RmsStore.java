/*
 * Wraps one named MIDP record store. open must run first, because every other call uses the store
 * it sets, and close releases it. Records are addressed by id. Each failure is printed and
 * swallowed, so callers get 0, null or no change instead of an exception.
 */
package src;

import javax.microedition.rms.RecordStore;

public final class RmsStore {
   RecordStore store;
   private String name;

   public RmsStore(String name) {
      this.name = name;
   }

   /**
    * Returns 0 on failure, the same as for an empty store.
    */
   public final int getRecordCount() {
      int count = 0;

      try {
         count = this.store.getNumRecords();
      } catch (Exception e) {
         System.out.println("totalNumRMS ERROR");
         e.printStackTrace();
      }

      return count;
   }

   /**
    * Returns null when the id is missing or the read fails.
    */
   public final byte[] readRecord(int recordId) {
      byte[] data = null;

      try {
         data = this.store.getRecord(recordId);
      } catch (Exception e) {
         System.out.println("readRMS ERROR");
         e.printStackTrace();
      }

      return data;
   }

   /**
    * 0 while no game is saved: a save is six records, and record 1 holds the status byte.
    */
   public final int getStatus() {
      if (this.getRecordCount() < 6) {
         return 0;
      }

      byte[] data = this.readRecord(1);
      // A failed read also counts as no save.
      return data == null ? 0 : data[0];
   }

   /**
    * Records are numbered from 1 in the order they are added, so an id past the count adds one.
    */
   public final void writeRecord(int recordId, byte[] data) {
      try {
         // With 3 records, id 3 is overwritten in place. Id 5 adds a record, which the store
         // numbers 4, not 5.
         if (recordId <= this.store.getNumRecords()) {
            this.store.setRecord(recordId, data, 0, data.length);
         } else {
            this.store.addRecord(data, 0, data.length);
         }
      } catch (Exception e) {
         System.out.println("writeRMS ERROR");
         e.printStackTrace();
      }

   }

   public final void open() {
      try {
         // true creates the store when it does not exist yet.
         this.store = RecordStore.openRecordStore(this.name, true);
      } catch (Exception e) {
         System.out.println("addRMS ERROR");
         e.printStackTrace();
      }

   }

   public final void close() {
      try {
         this.store.closeRecordStore();
      } catch (Exception e) {
         System.out.println("addRMS ERROR");
         e.printStackTrace();
      }

   }
}
