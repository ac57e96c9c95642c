/*
 * Checks that a JNLP file carries a valid XML digital signature made with one of the certificates
 * from JarValidator.getAbacusKnownCerts, and throws otherwise. The file is parsed with namespaces
 * on, the first ds:Signature element is unmarshalled, and X509KeySelector supplies the public key
 * of the first X509 certificate in the signature's KeyInfo. After the cryptographic check, the
 * same first certificate is looked up in the known set. The method returns normally only when both
 * checks pass.
 */
package ch.abacus.java.build;

import ch.abacus.java.xml.XMLUtil;

import java.io.File;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class JnlpValidator
   {

   public static void validateJnlp(File jnlpFile) throws Exception
      {

      // Parse the Jnlp file...
      DocumentBuilderFactory dbf = XMLUtil.newDocumentBuilderFactory();
      // getElementsByTagNameNS matches on the namespace URI, which a parser without namespace
      // awareness does not record, so without this the Signature lookup would find nothing.
      dbf.setNamespaceAware(true);
      Document doc = dbf.newDocumentBuilder().parse(jnlpFile);

      // We assume that the Jnlp file is signed with a XMLSignature having a ds:Signature element

      NodeList nl = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
      if (nl.getLength() == 0)
         {
         throw new Exception("No XML Signature found");
         }

      // Check that the signature is valid...

      DOMValidateContext context = new DOMValidateContext(new X509KeySelector(), nl.item(0));
      // The context pairs the key selector with the first Signature element only; further
      // signatures in the file are not examined.
      XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
      XMLSignature signature = factory.unmarshalXMLSignature(context);

      // Validation uses the key chosen by X509KeySelector, so on its own it only shows that the
      // holder of the embedded certificate's key signed the document; the known-certificate check
      // follows.
      boolean valid = signature.validate(context);

      X509Certificate cert = signature.getKeyInfo().getContent().stream().filter(X509Data.class::isInstance).map(X509Data.class::cast)
         .flatMap(x -> x.getContent().stream()).filter(X509Certificate.class::isInstance).map(X509Certificate.class::cast).findFirst()
         .orElseThrow(() -> new IllegalStateException("No certificate found"));
      // contains relies on X509Certificate equality, which compares the encoded form of the
      // certificates.
      boolean isOurCert = JarValidator.getAbacusKnownCerts().contains(cert);

      if (!(isOurCert && valid))
         {
         throw new SecurityException("Unexpected signing key");
         }
      }

   private static class X509KeySelector extends KeySelector
      {
      @Override
      public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
         throws KeySelectorException
         {
         if (keyInfo == null)
            {
            throw new KeySelectorException("No KeyInfo");
            }
         try
            {
            for (Object info : keyInfo.getContent())
               {
               // Content that is not an XMLStructure throws ClassCastException here, which the
               // catch below turns into a KeySelectorException.
               XMLStructure xs = (XMLStructure) info;
               if (!(xs instanceof X509Data))
                  {
                  continue;
                  }
               X509Data x509Data = (X509Data) xs;
               for (Object data : x509Data.getContent())
                  {
                  if (data instanceof java.security.cert.X509Certificate)
                     {
                     PublicKey key = ((java.security.cert.X509Certificate) data).getPublicKey();
                     // The result yields the public key of the first certificate found across all
                     // X509Data entries, in document order, the same certificate validateJnlp
                     // later checks.
                     return () -> key;
                     }
                  }
               }
            }
         catch (Exception e)
            {
            throw new KeySelectorException(e);
            }
         throw new KeySelectorException("No X509Certificate found");
         }
      }
   }
