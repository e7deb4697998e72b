/*
 * Saves the fields of a UserAccount as one record of an RMS record store and reads them back into
 * an account. The fields are written and read as UTF strings and one long, in a fixed order that
 * store and restore must share. Any exception is printed and swallowed. A restore that fails
 * partway leaves the fields read before the failure set and the rest unchanged.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the account in one record of a record store, so that every new client finds the
 * sign-in. Failures are swallowed: the account then stays as it is.
 */
public final class SessionStore
{
    private static final String STORE_NAME = "sina_session";

    public static void store(UserAccount account)
    {
        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // writeUTF throws on a null field, so every field must be non-null for the record to
            // be written.
            dataOutputStream.writeUTF(account.userName);
            dataOutputStream.writeUTF(account.password);
            dataOutputStream.writeUTF(account.deviceType);
            dataOutputStream.writeUTF(account.nickname);
            dataOutputStream.writeUTF(account.uid);
            dataOutputStream.writeUTF(account.pass);
            dataOutputStream.writeLong(account.loginTime);
            byte[] data = byteArrayOutputStream.toByteArray();

            RecordStore recordStore = RecordStore.openRecordStore(STORE_NAME, true);
            // In a store that has never held a record, addRecord assigns id 1, which is the id
            // setRecord and getRecord use.
            if (recordStore.getNumRecords() == 0)
            {
                recordStore.addRecord(data, 0, data.length);
            }
            else
            {
                recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex)
        {
            System.out.println("store session error:" + ex.toString());
        }
    }

    public static void restore(UserAccount account)
    {
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore(STORE_NAME, true);
            // An empty store leaves the account untouched.
            byte[] data = recordStore.getNumRecords() == 0 ? null : recordStore.getRecord(1);
            recordStore.closeRecordStore();
            if (data == null)
            {
                return;
            }
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            // Fields are read in the order store writes them, so a change to one method needs the
            // same change to the other.
            account.userName = dataInputStream.readUTF();
            account.password = dataInputStream.readUTF();
            account.deviceType = dataInputStream.readUTF();
            account.nickname = dataInputStream.readUTF();
            account.uid = dataInputStream.readUTF();
            account.pass = dataInputStream.readUTF();
            account.loginTime = dataInputStream.readLong();
        }
        catch (Exception ex)
        {
            System.out.println("restore session error:" + ex.toString());
        }
    }
}
