/*
 * Performs Diffie-Hellman arithmetic over a given modulus and base. A random private exponent
 * raised on the base gives the public value, and the peer's public value raised to that exponent
 * gives the agreed value. Input byte arrays are read as unsigned, and the outputs are BigInteger
 * two's-complement bytes.
 */
package com.pelrara.sametime.core.util.enc;

import java.math.BigInteger;
import java.util.Random;

public class DiffieHellman
{
    private BigInteger modulus;

    private BigInteger base;

    static public BigInteger Default_Modulus;

    static public BigInteger Default_Base;

    // Size of the random exponent, derived from the modulus.
    private int getRandomBitLength()
    {
        int i = modulus.bitLength();
        if (i < 5)
            return 0;
        // For a 512-bit modulus, the cube root is 8 and ln 512 ≈ 6.24, which raised to 2/3 gives ≈
        // 3.39. Then 2.4 × 8 × 3.39 − 5 ≈ 60.07, which truncates to 60 and doubles to 120 bits.
        return 2 * (int)(2.4D * Math.pow(i, 0.33333333333333331D) * Math.pow(
            Math.log(i), 0.66666666666666663D) - 5D);
    }

    public byte[] generateAgreedValue(byte privateKey[], byte publicValue[])
    {
        BigInteger peerValue = new BigInteger(1, publicValue);
        return peerValue.modPow(new BigInteger(1, privateKey), modulus).toByteArray();
    }

    public DiffieHellman(BigInteger modulus, BigInteger base)
    {
        this.modulus = modulus;
        this.base = base;
    }

    public byte[] generatePublicKey(byte privateKey[])
    {
        BigInteger exponent = new BigInteger(1, privateKey);
        return base.modPow(exponent, modulus).toByteArray();
    }

    public byte[] generatePrivateKey(Random random)
    {
        return (new BigInteger(getRandomBitLength(), random)).toByteArray();
    }

    static
    {
        Default_Modulus = new BigInteger("CF84AFCE86DDFA527F136D10357528EEFBA0AFEF808F29174E3B6A9E970001717C8F106C41C161A6CE91057B34DA62CBB87BFDC1B35C1B910FEA72249D566B9F", 16);
        Default_Base = new BigInteger("3");
    }
}
