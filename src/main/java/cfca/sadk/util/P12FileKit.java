/*
 * Builds password-protected PKCS#12 containers for SM2 and RSA keys and derives PKCS#10
 * certificate requests from them. Key generation opens a shared software crypto session, makes a
 * self-signed certificate for the new pair, and packs certificate and private key into a container
 * returned as Base64 text. The P10 methods go the other way: they load that text, decrypt it with
 * the password, take the private key and the first certificate's public key, and sign a request.
 * The Combine methods keep only the private key from a loaded container and pair it with a
 * supplied certificate; every container is built by SM2CombineP12Data or RSACombineP12Data.
 */
package cfca.sadk.util;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.asn1.pkcs.PKCS12;
import cfca.sadk.asn1.pkcs.PKCS12_SM2;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import cfca.sadk.system.FileHelper;
import cfca.sadk.system.SADKDebugger;
import cfca.sadk.x509.certificate.X509Cert;
import cfca.sadk.x509.certificate.X509CertGenerator;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

/**
 * 用于包含生成各种密钥的部份P12文件函数
 */
public final class P12FileKit {

    static {
	    // Static initializers run in textual order, so this call completes before the logger field
	    // below is created.
	    SADKDebugger.setDebugger();
    }

    static final Logger logger = LoggerFactory.getLogger(P12FileKit.class);

    /**
     * 私有的构造器
     */
    private P12FileKit() {
    }
    
	/**
	 * Holds the one session shared by all key generation, request signing and certificate signing
	 * here. It stays null until session() first runs. It is volatile so that the double-checked
	 * locking in session() hands other threads a fully assigned reference.
	 */
	static volatile Session session = null;
			
    /**
     * 生成SM2密钥
     */
    public final static String SM2GenerateKeyPair(int bitLength, String password) throws PKIException {
		if (logger.isDebugEnabled()) {
			logger.debug("SM2GenerateKeyPair>>>>>>Running: bitLength=" + bitLength);
		}
		try {
    		// This local shadows the static field. Calling session() opens the library session on
    		// first use.
    		Session session = session();

    		KeyPair keypair;
    		try {
    			// The key size is fixed at 256 whatever bitLength holds; bitLength is only written
    			// to the debug log above.
    			keypair = KeyUtil.generateKeyPair(new Mechanism("SM2"), 256, session);
    		} catch (PKIException e) {
    			throw new PKIException("SM2 KeyPair generate failure:", e);
    		}
    		
    		X509Cert cert;
    		try {
    			// The container needs a certificate beside the key, so the new public key is
    			// wrapped in a self-signed one. SM2CombineP12 can later pair the same private key
    			// with an issued certificate.
    			cert = SignedMyselfCert(session, keypair, "SM2");
    		} catch (Exception e) {
    			throw new PKIException("SM2 KeyPair signed myself failure", e);
    		}
    		
    		byte[] SM2Bytes;
    		try {
    			// The same password that encrypts the container here must be given to
    			// SM2GenerateP10 and SM2CombineP12 to open it again.
    			SM2Bytes = SM2CombineP12Data(cert, keypair.getPrivate(), password);
    		} catch (Exception e) {
    			throw new PKIException("SM2 KeyPair failure", e);
    		}
    		
    		// This Base64 text is what SM2GenerateP10 and SM2CombineP12 accept as
    		// base64EncryptedKeyData.
    		String base64SM2Bytes = Base64.toBase64String(SM2Bytes);
    		if (logger.isDebugEnabled()) {
    		        logger.debug("SM2GenerateKeyPair<<<<<<Finished: base64SM2Bytes=" + base64SM2Bytes);
    		}
    		
    		return base64SM2Bytes;
		} catch(PKIException e) {
		        if (logger.isErrorEnabled()) {
			        logger.error("SM2GenerateKeyPair<<<<<<Failure", e);
			}
			throw e;
		} catch(Throwable e) {
		        if (logger.isErrorEnabled()) {
			        logger.error("SM2GenerateKeyPair<<<<<<Failure", e);
			}
			throw new PKIException("SM2GenerateKeyPair Failure", e);
		}
	}
    
    /**
     * 生成SM2 P10
     */
    public final static String SM2GenerateP10(String base64EncryptedKeyData, String password) throws PKIException {
		if (logger.isDebugEnabled()) {
			logger.debug("SM2GenerateP10>>>>>>Running: base64EncryptedKeyData=" + base64EncryptedKeyData);
		}
		try 
		{
		    // Both null checks run before session() is called, so bad arguments fail without
		    // initializing the crypto library.
		    if (base64EncryptedKeyData == null) {
			    throw new PKIException("SM2 P10 base64EncryptedKeyData should not be null");
		    }
		    if (password == null) {
			    throw new PKIException("SM2 P10 password should not be null");
		    }
		    
    			Session session = session();
    			
    			PKCS12_SM2 p12;
    			try {
    				p12 = new PKCS12_SM2();
    				// The bytes of the Base64 text are passed as they are, matching the output of
    				// SM2GenerateKeyPair.
    				p12.load(base64EncryptedKeyData.getBytes());
    				// Decryption must follow load and come before getPrivateKey. A wrong password
    				// is reported as a loading failure.
    				p12.decrypt(password);
    			} catch (Exception e) {
				throw new PKIException("SM2 P10 loading failure ", e);
			}
    			
    			PrivateKey privateKey;
			try {
				privateKey = p12.getPrivateKey();
			} catch (Exception e) {
				throw new PKIException("SM2 P10 Fatched PrivateKey failure", e);
			}
			
			PublicKey publicKey;
			try {
				// The public key comes from the first bundled certificate, so it must belong to
				// the private key. For containers from SM2GenerateKeyPair it does, because that
				// certificate was made from the same pair. An empty certificate array throws here
				// and is wrapped as a PublicKey failure.
				publicKey = p12.getPublicCert()[0].getPublicKey();
			} catch (Exception e) {
				throw new PKIException("SM2 P10 Fatched PublicKey failure", e);
			}
			
			// The subject is a constant; nothing from the inputs reaches it, so the request
			// carries only the key pair.
			X500Name subject = new X500Name("CN=certRequisition,O=CFCA SM2 AGENT,C=CN");
			P10Request p10R = new P10Request(session);
			byte[] base64p10;
			try {
				// The attributes argument is null and the request is signed with the loaded
				// private key using SM3 with SM2.
				base64p10 = p10R.generatePKCS10Request(new Mechanism("sm3WithSM2Encryption"), subject, null, publicKey, privateKey, session);
			} catch (PKIException e) {
				throw new PKIException("SM2 P10 Generated PKCS10 failure ", e);
			}
			
			// The returned bytes become a String directly, with no Base64 step here, unlike the
			// container methods.
			String base64SM2P10Text = new String(base64p10);
			if (logger.isDebugEnabled()) {
			        logger.debug("SM2GenerateP10<<<<<<Finished: base64SM2P10Text=" + base64SM2P10Text);
			}
			return base64SM2P10Text;
		} catch(PKIException e) {
		        if (logger.isErrorEnabled()) {
			        logger.error("SM2GenerateP10<<<<<<Failure", e);
			}
			throw e;
		} catch(Throwable e) {
		        if (logger.isErrorEnabled()) {
			        logger.error("SM2GenerateP10<<<<<<Failure", e);
			}
			throw new PKIException("SM2GenerateP10 Failure", e);
		}
	}
    
    /**
     * 组合SM2 P12的内容数据
     */
    public final static String SM2CombineP12(String base64EncryptedKeyData, String base64CertData, String password) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2CombineP12>>>>>>Running");
            buffer.append("\n base64EncryptedKeyData: ");
            buffer.append(SADKDebugger.dump(base64EncryptedKeyData));
            buffer.append("\n base64CertData: ");
            buffer.append(SADKDebugger.dump(base64CertData));
            logger.debug(buffer.toString());
        }
        try 
        {
			
			PKCS12_SM2 p12;
			try {
				p12 = new PKCS12_SM2();
				// There is no null check in this method. A null base64EncryptedKeyData throws a
				// NullPointerException inside this try, which is reported as a loading failure.
				p12.load(base64EncryptedKeyData.getBytes());
				p12.decrypt(password);
			} catch (Exception e) {
				throw new PKIException("SM2 Combine loading base64EncryptedKeyData failure ", e);
			}
			
			PrivateKey privateKey;
			try {
				privateKey = p12.getPrivateKey();
			} catch (Exception e) {
				throw new PKIException("SM2 Combine Fatched PrivateKey failure", e);
			}
			
			X509Cert cert;
			try {
				// Only the private key survives from the loaded container; any certificate it held
				// is replaced by this one. A null base64CertData is not caught by the PKIException
				// handler, so it ends in the generic SM2CombineP12 Failure.
				cert = new X509Cert(base64CertData.getBytes());
			} catch (PKIException e) {
				throw new PKIException("SM2 Combine Fatched base64CertData failure", e);
			}
					
			byte[] data;
			try {
				// The new container is encrypted with the same password that opened the old one.
				data = P12FileKit.SM2CombineP12Data(cert, privateKey, password);
			} catch (Exception e) {
				throw new PKIException("SM2 Combine failure", e);
			}
			
			String base64SM2P12Text = Base64.toBase64String(data);
			if (logger.isDebugEnabled()) {
			        logger.debug("SM2CombineP12<<<<<<Finished: base64SM2P12Text=" + base64SM2P12Text);
			}
			return base64SM2P12Text;
		} catch(PKIException e) {
		        if (logger.isErrorEnabled()) {
			        logger.error("SM2CombineP12<<<<<<Failure", e);
			}
			throw e;
		} catch(Throwable e) {
		        if (logger.isErrorEnabled()) {
			        logger.error("SM2CombineP12<<<<<<Failure", e);
			}
			throw new PKIException("SM2CombineP12 Failure", e);
		}
	}	 
	
	public static String SM2CombineP12File(X509Cert x509Cert, PrivateKey priKey, String passWord, String sm2FileName) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2CombineP12File>>>>>>Running");
            buffer.append("\n x509Cert: ");
            buffer.append(SADKDebugger.dump(x509Cert));
            buffer.append("\n fileName: ");
            buffer.append(SADKDebugger.dump(sm2FileName));
            logger.debug(buffer.toString());
        }
        try {
		// The file name is checked before any encoding work, so a null name writes nothing.
		if (sm2FileName == null) {
			throw new PKIException("SM2File fileName should not be null");
		}
		// Failures here are logged once inside SM2CombineP12Data and again by this method's
		// handlers.
		byte[] encoding = SM2CombineP12Data(x509Cert, priKey, passWord);
		try {
			// Only IOException gets its own message here; the file name is returned as the result
			// on success.
			FileHelper.write(sm2FileName, encoding);
		} catch (IOException e) {
			throw new PKIException("SM2File write failure with IOException", e);
		}
		
		if (logger.isDebugEnabled()) {
		        logger.debug("SM2CombineP12File<<<<<<Finished: sm2FileName=" + sm2FileName);
		}
		return sm2FileName;
	    } catch (PKIException e) {
	        if (logger.isErrorEnabled()) {
	            logger.error("SM2CombineP12File<<<<<<Failure", e);
	        }
	        throw e;
	    } catch (Throwable e) {
	        if (logger.isErrorEnabled()) {
	            logger.error("SM2CombineP12File<<<<<<Failure", e);
	        }
		throw new PKIException("SM2CombineP12File Failure", e);
	    }
	}
	
	public static byte[] SM2CombineP12Data(X509Cert x509Cert, PrivateKey priKey, String password) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SM2CombineP12Data>>>>>>Running");
            buffer.append("\n x509Cert: ");
            buffer.append(SADKDebugger.dump(x509Cert));
            logger.debug(buffer.toString());
        }
        try {
		// Every SM2 container in this class is built by this call, whether it holds a self-signed
		// or a supplied certificate.
		byte[] binaryP12Data = PKCS12_SM2.CombineSM2Data(x509Cert, priKey, password);
		if (logger.isDebugEnabled()) {
		        logger.debug("SM2CombineP12Data<<<<<<Finished: binaryP12Data=" + SADKDebugger.dump(binaryP12Data));
		}
		return binaryP12Data;
	    } catch (PKIException e) {
	        if (logger.isErrorEnabled()) {
	            logger.error("SM2CombineP12Data<<<<<<Failure", e);
	        }
	        throw e;
	    } catch (Throwable e) {
	        if (logger.isErrorEnabled()) {
	            logger.error("SM2CombineP12Data<<<<<<Failure", e);
	        }
		throw new PKIException("SM2CombineP12Data Failure", e);
	    }
	}
	
	/**
     * 生成RSA密钥
     */
    public final static String RSAGenerateKeyPair(int bitLength, String password) throws PKIException {
		if (logger.isDebugEnabled()) {
			logger.debug("RSAGenerateKeyPair>>>>>>Running: bitLength=" + bitLength);
		}
		try {

			Session session = session();
			
			// Only 1024 and 2048 bits pass; for example, 4096 throws before any key is generated.
			// The session has already been opened by this point.
			if (bitLength != 1024 && bitLength != 2048) {
				throw new PKIException("PFX KeyPair Invalid bitLength=" + bitLength);
			}
			KeyPair keypair;
			try {
				keypair = KeyUtil.generateKeyPair(new Mechanism("RSA"), bitLength, session);
			} catch (PKIException e) {
				throw new PKIException("PFX KeyPair generate failure:", e);
			}
			
			X509Cert cert;
			try {
				cert = SignedMyselfCert(session, keypair, "RSA");
			} catch (Exception e) {
				throw new PKIException("PFX KeyPair signed myself failure", e);
			}
			
			byte[] pfxBytes;
			try {
				// The self-signed certificate and new private key are packed with the caller's
				// password, in the same way as the SM2 path.
				pfxBytes = RSACombineP12Data(cert, keypair.getPrivate(), password);
			} catch (Exception e) {
				throw new PKIException("PFX KeyPair failure", e);
			}
			
			String base64P12Text = Base64.toBase64String(pfxBytes);
			if (logger.isDebugEnabled()) {
			        logger.debug("RSAGenerateKeyPair<<<<<<Finished: base64P12Text=" + base64P12Text);
			}
			return base64P12Text;
			
		} catch(PKIException e) {
		        if (logger.isErrorEnabled()) {
			        logger.error("RSAGenerateKeyPair<<<<<<Failure", e);
			}
			throw e;
		} catch(Throwable e) {
		        if (logger.isErrorEnabled()) {
			        logger.error("RSAGenerateKeyPair<<<<<<Failure", e);
			}
			throw new PKIException("RSAGenerateKeyPair Failure", e);
		}
	}
	
	/**
     * 生成RSA P10 From P12
     */
    public final static String RSAGenerateP10(String base64EncryptedKeyData, String password) throws PKIException {
		if (logger.isDebugEnabled()) {
			logger.debug("RSAGenerateP10>>>>>>Running: base64EncryptedKeyData=" + base64EncryptedKeyData);
		}
		try 
		{
                        if (base64EncryptedKeyData == null) {
			    throw new PKIException("PFX P10 base64EncryptedKeyData should not be null");
		    }
		    if (password == null) {
			    throw new PKIException("PFX P10 password should not be null");
		    }
		    
    			Session session = session();
    			
    			PKCS12 p12;
    			try {
    				p12 = new PKCS12();
    				p12.load(base64EncryptedKeyData.getBytes());
    				// The RSA container takes the password as a char array, whereas PKCS12_SM2
    				// takes a String.
    				p12.decrypt(password.toCharArray());
    			} catch (Exception e) {
				throw new PKIException("PFX P10 loading failure ", e);
			}
    			
    			PrivateKey privateKey;
			try {
				privateKey = p12.getPrivateKey();
			} catch (Exception e) {
				throw new PKIException("PFX P10 Fatched PrivateKey failure", e);
			}
			
			PublicKey publicKey;
			try {
				// The first bundled certificate supplies the public key, so it must belong to the
				// container's private key.
				publicKey = p12.getCerts()[0].getPublicKey();
			} catch (Exception e) {
				throw new PKIException("PFX P10 Fatched PublicKey failure", e);
			}
			
			X500Name subject = new X500Name("CN=certRequisition,O=CFCA RSA AGENT,C=CN");
			P10Request p10R = new P10Request(session);
			byte[] base64p10;
			try {
				// RSA requests are signed with SHA-256 with RSA and carry their own constant
				// subject.
				base64p10 = p10R.generatePKCS10Request(new Mechanism("sha256WithRSAEncryption"), subject, null, publicKey, privateKey, session);
			} catch (PKIException e) {
				throw new PKIException("PFX P10 Generated PKCS10 failure ", e);
			}
			
			String base64RSAP10Text = new String(base64p10);
			if (logger.isDebugEnabled()) {
			        logger.debug("RSAGenerateP10<<<<<<Finished: base64RSAP10Text=" + base64RSAP10Text);
			}
			return base64RSAP10Text;
		} catch(PKIException e) {
		        if (logger.isErrorEnabled()) {
			        logger.error("RSAGenerateP10<<<<<<Failure", e);
			}
			throw e;
		} catch(Throwable e) {
		        if (logger.isErrorEnabled()) {
			        logger.error("RSAGenerateP10<<<<<<Failure", e);
			}
			throw new PKIException("RSAGenerateP10 Failure", e);
		}
	}

	/**
     * 组合RSA P12的内容数据
     */
    public final static String RSACombineP12(String base64EncryptedKeyData, String base64CertData, String password) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("RSACombineP12>>>>>>Running");
            buffer.append("\n base64EncryptedKeyData: ");
            buffer.append(SADKDebugger.dump(base64EncryptedKeyData));
            buffer.append("\n base64CertData: ");
            buffer.append(SADKDebugger.dump(base64CertData));
            logger.debug(buffer.toString());
        }
        try 
        {
			
			PKCS12 p12;
			try {
				p12 = new PKCS12();
				p12.load(base64EncryptedKeyData.getBytes());
				p12.decrypt(password.toCharArray());
			} catch (Exception e) {
				throw new PKIException("PFX Combine loading base64EncryptedKeyData failure ", e);
			}
			
			PrivateKey privateKey;
			try {
				privateKey = p12.getPrivateKey();
			} catch (Exception e) {
				throw new PKIException("PFX Combine Fatched PrivateKey failure", e);
			}
			
			X509Cert cert;
			try {
				// The supplied certificate replaces whatever the loaded container held; only its
				// private key is reused.
				cert = new X509Cert(base64CertData.getBytes());
			} catch (PKIException e) {
				throw new PKIException("PFX Combine Decoded base64CertData failure", e);
			}
					
			byte[] data;
			try {
				data = P12FileKit.RSACombineP12Data(cert, privateKey, password);
			} catch (Exception e) {
				throw new PKIException("PFX Combine failure", e);
			}
			
			String base64RSAP12Text = Base64.toBase64String(data);
			if (logger.isDebugEnabled()) {
			        logger.debug("SM2CombineP12<<<<<<Finished: base64RSAP12Text=" + base64RSAP12Text);
			}
			return base64RSAP12Text;
		} catch(PKIException e) {
		        if (logger.isErrorEnabled()) {
			        logger.error("RSACombineP12<<<<<<Failure", e);
			}
			throw e;
		} catch(Throwable e) {
		        if (logger.isErrorEnabled()) {
			        logger.error("RSACombineP12<<<<<<Failure", e);
			}
			throw new PKIException("RSACombineP12 Failure", e);
		}
	}

	public static String RSACombineP12File(X509Cert x509Cert, PrivateKey priKey, String password, String p12FileName) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("RSACombineP12File>>>>>>Running");
            buffer.append("\n x509Cert: ");
            buffer.append(SADKDebugger.dump(x509Cert));
            logger.debug(buffer.toString());
        }
        try {
		if (p12FileName == null) {
			throw new PKIException("PFXFile fileName should not be null");
		}
		byte[] encoding = RSACombineP12Data(x509Cert, priKey, password);
		try {
			// Any Exception from the write is mapped, not only IOException as in
			// SM2CombineP12File.
			FileHelper.write(p12FileName, encoding);
		} catch (Exception e) {
			throw new PKIException("PFXFile write failure", e);
		}
		if (logger.isDebugEnabled()) {
		        logger.debug("RSACombineP12File<<<<<<Finished: p12FileName=" + p12FileName);
		}
		return p12FileName;
	    } catch (PKIException e) {
	        if (logger.isErrorEnabled()) {
	            logger.error("RSACombineP12File<<<<<<Failure", e);
	        }
	        throw e;
	    } catch (Throwable e) {
	        if (logger.isErrorEnabled()) {
	            logger.error("RSACombineP12File<<<<<<Failure", e);
	        }
		throw new PKIException("RSACombineP12File Failure", e);
	    }
	}
	
	public static byte[] RSACombineP12Data(X509Cert x509Cert, PrivateKey priKey, String password) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("RSACombineP12Data>>>>>>Running");
            buffer.append("\n x509Cert: ");
            buffer.append(SADKDebugger.dump(x509Cert));
            logger.debug(buffer.toString());
        }
        try {
		// Every RSA container in this class is built by this call.
		byte[] binaryP12Data = PKCS12.generatePfxData(x509Cert, priKey, password);
		if (logger.isDebugEnabled()) {
		        logger.debug("RSACombineP12Data<<<<<<Finished: binaryP12Data=" + SADKDebugger.dump(binaryP12Data));
		}
		return binaryP12Data;
	    } catch (PKIException e) {
	        if (logger.isErrorEnabled()) {
	            logger.error("RSACombineP12Data<<<<<<Failure", e);
	        }
	        throw e;
	    } catch (Throwable e) {
	        if (logger.isErrorEnabled()) {
	            logger.error("RSACombineP12Data<<<<<<Failure", e);
	        }
		throw new PKIException("RSACombineP12Data Failure", e);
	    }
	}

	/**
	 * Double-checked locking: the outer test skips the lock once a session exists, and the inner
	 * test stops two threads that both saw null from initializing twice.
	 */
	private final static Session session() throws PKIException {
		if (session == null) {
			synchronized(Session.class) {
				if (session == null) {
					// The field is assigned only after openSession succeeds. If initialization
					// fails, it stays null and the next call tries again.
					try {
						String deviceName = JCrypto.JSOFT_LIB;
						JCrypto.getInstance().initialize(deviceName, null);
	                	session = JCrypto.getInstance().openSession(deviceName);
					} catch (PKIException e) {
						throw new PKIException("Open session failure: " + e.getMessage());
					}
				}
			}
		}
		return session;
	}
	
	// 为密钥对生成自签名证书
    private final static X509Cert SignedMyselfCert(Session session, KeyPair keypair, String keyType) throws Exception {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SignedMyselfCert::>>>>>>Running");
            buffer.append("\n session: ");
            buffer.append(SADKDebugger.dump(session));
            buffer.append("\n keyType: ");
            buffer.append(SADKDebugger.dump(keyType));
            logger.debug(buffer.toString());
        }
        try {
            X509CertGenerator gen = new X509CertGenerator();
            // Any keyType other than "RSA" gets SM3 with SM2. The callers here pass only "RSA" or
            // "SM2".
            String algorithm = "RSA".equals(keyType) ? "sha256WithRSAEncryption" : "sm3WithSM2Encryption";
            // The common name starts with keyType, so "RSA" gives "RSA P10 AGENT" and "SM2" gives
            // "SM2 P10 AGENT". The other name parts are the same for both types.
            String TESTDN = 
            	"CN=" + keyType + " P10 AGENT," +
                "OU=CFCA SADK P10 RSA ," +
                "O=CFCA TEST," +
                "C=CN";
		    // Issuer and subject are the same name, which, together with signing by the pair's own
		    // private key below, makes the certificate self-signed.
		    gen.setIssuer(TESTDN);
		    gen.setSubject(TESTDN);
            // Every certificate from this method gets serial number 1.
            gen.setSerialNumber(BigInteger.ONE);
            // Both validity bounds come from reads of the current time, so the period covers only
            // the moment of generation.
            gen.setNotAfter(new Date());
            gen.setNotBefore(new Date());
            gen.setPublicKey(keypair.getPublic());
            gen.setSignatureAlg(algorithm);
            // The certificate is signed with the private key of the same pair through the shared
            // session.
            byte[] encoding = gen.generateX509Cert(keypair.getPrivate(), session);
            // The encoding is parsed back into an X509Cert so callers get the same type the
            // Combine methods take.
            X509Cert x509Cert = new X509Cert(encoding);
            if (logger.isDebugEnabled()) {
                logger.debug("SignedMyselfCert<<<<<<Finished: X509Cert=" + SADKDebugger.dump(x509Cert));
            }
            return x509Cert;
        } catch (PKIException e) {
            if (logger.isErrorEnabled()) {
                logger.error("SignedMyselfCert::<<<<<<Failure", e);
            }
            throw e;
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("SignedMyselfCert::<<<<<<Failure", e);
            }
            throw new PKIException("SignedMyselfCert Failure", e);
        }
    }
}
