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
        // Every request Appel makes goes through this HTTP proxy: the first two arguments, when
        // given, are its host and port.
        String hote = (args.length >= 2) ? args[0] : "203.0.113.10";
        int port = (args.length >= 2) ? Integer.parseInt(args[1]) : 3128;
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hote, port) );
        Appel ap = new Appel(proxy, "demo", "demo","http://fuse.server.example/serveur/parse_requetes.php");
        Object retour = ap.authentification();
        System.out.println(retour);
        // 777 here is a decimal int literal, not octal 0777.
        ap.chmodD(121, 777);
        retour = ap.demanderArb();
        System.out.println(retour);
    }

}
