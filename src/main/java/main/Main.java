package main;

import dialogue.Appel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Main {
    public static void main(String[] args) throws IOException, ParserConfigurationException, SAXException
    {
        // Every request Appel makes goes through this HTTP proxy.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("203.0.113.10", 3128) );
        Appel ap = new Appel(proxy, "demo", "demo","http://fuse.server.example/serveur/parse_requetes.php");
        Object retour = ap.authentification();
        System.out.println(retour);
        // 777 here is a decimal int literal, not octal 0777.
        ap.chmodD(121, 777);
        retour = ap.demanderArb();
        System.out.println(retour);
    }

}
