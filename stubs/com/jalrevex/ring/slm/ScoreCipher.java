package com.jalrevex.ring.slm;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Stand-in for the box's score cipher (DyClassLoader.encrypt). The maker's algorithm is not
 * known here: decode hands the stored rest of a score file back as it is.
 */
public class ScoreCipher {

	public DataInputStream decode(DataInputStream dis) throws IOException {
		return new DataInputStream(new ByteArrayInputStream(dis.readAllBytes()));
	}
}
