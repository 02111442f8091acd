/*
 * Serialises the trial fields into a single RecordStore record with DataOutputStream and reads
 * them back with DataInputStream in the same order. The constructor loads the record and save
 * rewrites it, and each opens and closes the store on its own. Both must list the fields
 * identically, or every later field is read from the wrong bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The trial record, kept as one record in the "trial" store. It is read when created; save()
 * writes it back. A new install has no uses left and no purchases.
 */
public final class GameState {

    public static final String STORE = "trial";

    // uses left; -1 is unlocked for good
    public int useCount;
    public int purchasedCount;
    public boolean adWatched;
    // the ad page was opened before its bonus was confirmed
    public boolean registered;
    public boolean hasOrder;
    public String playerId = "";
    public int year;
    public int month;
    public int day;
    public String phoneNumber = "";
    public String deviceId = "";

    public GameState() {
        try {
            final RecordStore store = RecordStore.openRecordStore(STORE, true);
            // An empty store leaves every field at its default: zero counts and dates, false flags
            // and empty strings.
            if (store.getNumRecords() > 0) {
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                this.useCount = in.readInt();
                this.purchasedCount = in.readInt();
                this.adWatched = in.readBoolean();
                this.registered = in.readBoolean();
                this.hasOrder = in.readBoolean();
                this.playerId = in.readUTF();
                this.year = in.readInt();
                this.month = in.readInt();
                this.day = in.readInt();
                this.phoneNumber = in.readUTF();
                this.deviceId = in.readUTF();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // If reading fails partway, the fields already read keep their new values and the rest
            // keep their defaults.
            side.logException(e);
        }
    }

    public void save() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(this.useCount);
            out.writeInt(this.purchasedCount);
            out.writeBoolean(this.adWatched);
            out.writeBoolean(this.registered);
            out.writeBoolean(this.hasOrder);
            // writeUTF cannot take null, so a null string is stored as empty and reads back as
            // empty rather than null.
            out.writeUTF(this.playerId == null ? "" : this.playerId);
            out.writeInt(this.year);
            out.writeInt(this.month);
            out.writeInt(this.day);
            out.writeUTF(this.phoneNumber == null ? "" : this.phoneNumber);
            out.writeUTF(this.deviceId == null ? "" : this.deviceId);
            final byte[] data = bytes.toByteArray();
            final RecordStore store = RecordStore.openRecordStore(STORE, true);
            // save only adds a record when the store is empty, so the store keeps one record,
            // which is rewritten in place as record 1.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            side.logException(e);
        }
    }
}
