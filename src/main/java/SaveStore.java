/*
 * Mirrors the purchase flag as byte 0 of record 1 of store, which must be opened and assigned
 * first; load and save swallow failures, so an unreadable record reads 0.
 */
import javax.microedition.rms.RecordStore;

/**
 * The purchase record: byte 0 of record 1 of the store "RoboShootSave" is purchased.
 */
public class SaveStore {
   public static RecordStore store;
   public static int purchased;

   public static void load() {
      try {
         purchased = store.getRecord(1)[0];
      } catch (Exception e) {
         purchased = 0;
      }
   }

   public static void save() {
      byte[] data = {(byte) purchased};
      try {
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, 1);
         } else {
            store.setRecord(1, data, 0, 1);
         }
      } catch (Exception e) {
      }
   }
}
