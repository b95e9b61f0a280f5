package com.ibm.jsse2;

/**
 * An SSL record, incoming (SSLInputRecord) or outgoing (SSLOutputRecord).
 */
interface SSLRecord {
}
