package de.melratix.androidapp;

import android.content.Context;

import com.google.common.io.Files;
import com.solo.v2.android.R;

import dagger.Provides;

import de.melratix.androidapp.util.codec.Codec;
import de.melratix.androidapp.util.codec.impl.DoubleXORCodec;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import javax.inject.Named;

public class EncoderModule {

	@Provides
	@Named("Key1")
	public final String providesKey1(@Named("appcontext") Context context) {
		return context.getString(R.string.secret);
	}

	/**
	 * Checks the external files directory for a config file. If it exist it reads a value as the
	 * second key for the encoder. If it does not exists a new key is generated and written to a
	 * file.
	 */
	@Provides
	@Named("Key2")
	public final String providesKey2(@Named("appcontext") Context context) {
		String key2 = null;
		//can be null on old devices or if there is no sd card
		File external = context.getExternalFilesDir(null);
		if (external != null) {
			try {
				File keyFile = new File(external, "config.dat");
				byte[] binaryKey2 = readKey2FromDisk(keyFile);
				if (binaryKey2 == null) {
					binaryKey2 = generateKey2();
					recordKey(binaryKey2, keyFile);
				}
				key2 = new String(binaryKey2);
			}
			catch (IOException e) {
				//ignore error
			}
		}

		return key2;
	}

	@Provides
	public final Codec providesCodec(@Named("Key1") String key1, @Named("Key2") String key2) {
		if (key2 == null) { //we were not able to load the file
			return null;
		}
		return new DoubleXORCodec(key1, key2);
	}


	private byte[] readKey2FromDisk(File keyFile) throws IOException {
		if (!keyFile.exists()) {
			return null;
		}
		return Files.toByteArray(keyFile);
	}

	private byte[] generateKey2() {
		Random rnd = new SecureRandom();

		int length = rnd.nextInt(10) + 10; //don't want a too short key

		byte[] key2 = new byte[length];
		rnd.nextBytes(key2);

		return key2;
	}

	private void recordKey(byte[] key2, File keyFile) throws IOException {
		Files.write(key2, keyFile);
	}

}
