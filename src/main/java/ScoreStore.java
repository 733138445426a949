/*
 * Keeps the best score as one four-byte big-endian int in the record store GAMESCORE, which the
 * constructor opens or creates. initRecords appends a record holding 0, which becomes record 1 in
 * a new store. readScore reads record 1, and writeScore overwrites record 1 + version, so version
 * 0 targets the record readScore reads. Failures are swallowed, and readScore then returns 0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class ScoreStore 
{
	RecordStore store = null;
	private String storeName = "GAMESCORE";

	public ScoreStore() {
		try {
			store = RecordStore.openRecordStore(storeName, true);
		} catch (Exception exception) {
		}
	}

	/**
	 * The version argument is not used; one zero value is encoded and appended.
	 */
	public final void initRecords(int version) {
		int[] newScores = new int[1];
		for (int index = 0; index < newScores.length; index++) {
			newScores[index] = 0;
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			for (int i = 0; i < newScores.length; i++) {
				dos.writeInt(newScores[i]);
				dos.flush();
				byte[] data = bos.toByteArray();
				store.addRecord(data, 0, data.length);
				bos.reset();
			}
			bos.close();
			dos.close();
		} catch (Exception exception) {
		}
	}

	public final int readScore(int version) {
		int score = 0;
		try {
			byte[] data = new byte[50];
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			// Record 1 is copied into the 50-byte buffer, whose first four bytes are decoded as
			// the score.
			store.getRecord(1, data, 0);
			score = dis.readInt();
			bis.reset();
			bis.close();
			dis.close();
		} catch (Exception exception) {
		}
		return score;
	}

	public final void writeScore(int score, int version) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(score);
			dos.flush();
			byte[] data = bos.toByteArray();
			store.setRecord(1 + version, data, 0, data.length);
			bos.reset();
			bos.close();
			dos.close();
		} catch (Exception exception) {
		}
	}
}
