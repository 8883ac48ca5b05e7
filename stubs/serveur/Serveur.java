/* Stand-in for the remote server (parse_requetes.php), which can't be had: a small HTTP server on
 * 127.0.0.1 that holds the accounts and their trees in memory, loaded from a data file such as
 * stubs/serveur/demo.xml, and answers dialogue.Appel's requests. */
package serveur;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Usage: java -cp target/cysaren.jar serveur.Serveur PORT [DATA]. Answers at
 * /serveur/parse_requetes.php, also when asked as a proxy (an absolute URL).
 */
public class Serveur {

    static final int EACCES = 13, ENOENT = 2, EEXIST = 17, EINVAL = 22, ENOTEMPTY = 39;

    /** An account: its group directory, its quota and the version of its tree. */
    static class Compte {
        int id;
        String password;
        long quota;
        Rep racine;
        long version;
    }

    /** A file or a directory; modif is in milliseconds and grows at every change. */
    static class Noeud {
        int id;
        Compte compte;
        Rep parent;
        String nom;
        int droits;
        long creation = System.currentTimeMillis();
        long modif = creation;

        void change() {
            modif = Math.max(System.currentTimeMillis(), modif + 1);
        }
    }

    static class Rep extends Noeud {
        List<Noeud> enfants = new ArrayList<Noeud>();
    }

    static class Fic extends Noeud {
        byte[] contenu = new byte[0];
        String type = "application/octet-stream";
    }

    private final Map<String, Compte> comptes = new HashMap<String, Compte>();
    private final Map<Integer, Noeud> noeuds = new HashMap<Integer, Noeud>();
    private int dernierId;
    private HttpServer http;

    public Serveur(String donnees) throws Exception {
        Element racine = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(donnees)).getDocumentElement();
        for (Element e : enfants(racine)) {
            Compte c = new Compte();
            c.id = Integer.parseInt(e.getAttribute("id"));
            c.password = e.getAttribute("password");
            c.quota = Long.parseLong(e.getAttribute("quota"));
            c.racine = (Rep) charger(enfants(e).get(0), c, null);
            comptes.put(e.getAttribute("login"), c);
        }
    }

    private static List<Element> enfants(Element parent) {
        List<Element> liste = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                liste.add((Element) n);
            }
        }
        return liste;
    }

    private Noeud charger(Element e, Compte c, Rep parent) {
        Noeud n;
        if (e.getTagName().equals("fichier")) {
            Fic f = new Fic();
            f.contenu = e.getTextContent().getBytes(StandardCharsets.UTF_8);
            f.type = e.getAttribute("type");
            n = f;
        } else {
            n = new Rep();
        }
        n.id = Integer.parseInt(e.getAttribute("id"));
        n.nom = e.getAttribute("nom");
        n.droits = Integer.parseInt(e.getAttribute("droits"));
        ajouter(n, c, parent);
        if (n instanceof Rep) {
            for (Element enfant : enfants(e)) {
                charger(enfant, c, (Rep) n);
            }
        }
        return n;
    }

    private void ajouter(Noeud n, Compte c, Rep parent) {
        n.compte = c;
        n.parent = parent;
        if (parent != null) {
            parent.enfants.add(n);
        }
        noeuds.put(n.id, n);
        dernierId = Math.max(dernierId, n.id);
    }

    /** Starts answering on 127.0.0.1 at port (0 for a free one) and returns the port. */
    public int demarrer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/serveur/parse_requetes.php", this::traiter);
        http.start();
        return http.getAddress().getPort();
    }

    public void arreter() {
        http.stop(0);
    }

    private void traiter(HttpExchange echange) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        String corps = new String(echange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String paire : corps.split("&")) {
            int egal = paire.indexOf('=');
            if (egal > 0) {
                p.put(paire.substring(0, egal), URLDecoder.decode(paire.substring(egal + 1), StandardCharsets.UTF_8));
            }
        }
        StringBuilder reponse = new StringBuilder();
        int code;
        try {
            code = repondre(p, reponse);
        } catch (NumberFormatException | NullPointerException e) {
            code = EINVAL;
            reponse.setLength(0);
        }
        String xml = "<reponse code=\"" + code + "\"" + reponse + (reponse.length() > 0 ? "" : "/>");
        byte[] octets = xml.getBytes(StandardCharsets.UTF_8);
        echange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        echange.sendResponseHeaders(200, octets.length);
        try (OutputStream out = echange.getResponseBody()) {
            out.write(octets);
        }
    }

    /** Carries out one request; writes the rest of the reply's root element into r and returns the code. */
    private int repondre(Map<String, String> p, StringBuilder r) {
        Compte c = comptes.get(p.get("login"));
        if (c == null || !c.password.equals(p.get("password"))) {
            return EACCES;
        }
        String action = p.get("action");
        if (action.equals("authentification") || action.equals("arborescence")) {
            r.append(" version=\"").append(c.version).append("\">");
            arbre(c.racine, r);
            r.append("</reponse>");
            return 0;
        }
        if (action.equals("version")) {
            return parametres(r, "version", c.version);
        }
        if (action.equals("quota")) {
            return parametres(r, "taille", taille(c.racine), "taille_max", c.quota);
        }
        if (action.equals("creerRepertoire") || action.equals("touchFile")) {
            boolean rep = action.equals("creerRepertoire");
            Noeud dossier = trouver(c, p.get(rep ? "parent" : "rep"));
            if (!(dossier instanceof Rep)) {
                return ENOENT;
            }
            if (enfant((Rep) dossier, p.get("nom")) != null) {
                return EEXIST;
            }
            Noeud n = rep ? new Rep() : new Fic();
            n.id = dernierId + 1;
            n.nom = p.get("nom");
            n.droits = Integer.parseInt(p.get("droits"));
            ajouter(n, c, (Rep) dossier);
            modifie(dossier);
            return parametres(r, "id", n.id, "date", n.modif / 1000);
        }
        Noeud n = trouver(c, p.get("id"));
        boolean fichierAttendu = action.endsWith("Fichier") || action.equals("chmodF")
                || action.equals("upContenu") || action.equals("telecharger") || action.equals("derniereMAJ");
        if (n == null || (n instanceof Fic) != fichierAttendu) {
            return ENOENT;
        }
        switch (action) {
            case "chmodF":
            case "chmodD":
                n.droits = Integer.parseInt(p.get("droits"));
                modifie(n);
                return 0;
            case "renommerFichier":
            case "renommerRepertoire":
                if (n.parent != null && enfant(n.parent, p.get("nom")) != null) {
                    return EEXIST;
                }
                n.nom = p.get("nom");
                modifie(n);
                return 0;
            case "deplacerFichier":
            case "deplacerRepertoire":
                Noeud cible = trouver(c, p.get(fichierAttendu ? "rep" : "parent"));
                if (!(cible instanceof Rep)) {
                    return ENOENT;
                }
                if (n.parent == null) {
                    return EACCES;
                }
                for (Rep ancetre = (Rep) cible; ancetre != null; ancetre = ancetre.parent) {
                    if (ancetre == n) {
                        return EINVAL;
                    }
                }
                if (enfant((Rep) cible, n.nom) != null) {
                    return EEXIST;
                }
                n.parent.enfants.remove(n);
                modifie(n.parent);
                n.parent = (Rep) cible;
                n.parent.enfants.add(n);
                modifie(n);
                return 0;
            case "supprimerFichier":
            case "supprimerRepertoire":
                if (n.parent == null) {
                    return EACCES;
                }
                if (n instanceof Rep && !((Rep) n).enfants.isEmpty()) {
                    return ENOTEMPTY;
                }
                n.parent.enfants.remove(n);
                noeuds.remove(n.id);
                modifie(n.parent);
                return 0;
            case "upContenu":
                ((Fic) n).contenu = Base64.getDecoder().decode(p.get("contenu"));
                ((Fic) n).type = p.get("mime");
                modifie(n);
                return 0;
            case "telecharger":
                return parametres(r, "contenu", Base64.getEncoder().encodeToString(((Fic) n).contenu));
            case "derniereMAJ":
                return parametres(r, "date", n.modif);
            default:
                return EINVAL;
        }
    }

    /** The node of that id in the account, or null. */
    private Noeud trouver(Compte c, String id) {
        Noeud n = noeuds.get(Integer.parseInt(id));
        return (n != null && n.compte == c) ? n : null;
    }

    private static Noeud enfant(Rep rep, String nom) {
        for (Noeud n : rep.enfants) {
            if (n.nom.equals(nom)) {
                return n;
            }
        }
        return null;
    }

    /** Marks n changed, and with it its account's tree. */
    private static void modifie(Noeud n) {
        n.change();
        n.compte.version++;
    }

    private static long taille(Rep rep) {
        long somme = 0;
        for (Noeud n : rep.enfants) {
            somme += (n instanceof Fic) ? ((Fic) n).contenu.length : taille((Rep) n);
        }
        return somme;
    }

    /** Writes name and value pairs as child elements and returns 0. */
    private static int parametres(StringBuilder r, Object... paires) {
        r.append(">");
        for (int i = 0; i < paires.length; i += 2) {
            r.append("<").append(paires[i]).append(">").append(paires[i + 1]).append("</").append(paires[i]).append(">");
        }
        r.append("</reponse>");
        return 0;
    }

    private static String attribut(String nom, Object valeur) {
        String texte = String.valueOf(valeur).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
        return " " + nom + "=\"" + texte + "\"";
    }

    private static void arbre(Noeud n, StringBuilder r) {
        boolean fichier = n instanceof Fic;
        r.append(fichier ? "<fichier" : "<repertoire").append(attribut("id", n.id))
            .append(attribut("parent", (n.parent == null) ? 0 : n.parent.id))
            .append(attribut("nom", n.nom)).append(attribut("droits", n.droits))
            .append(attribut("proprietaire", n.compte.id)).append(attribut("derniere_modif", n.modif / 1000));
        if (fichier) {
            Fic f = (Fic) n;
            r.append(attribut("taille", f.contenu.length)).append(attribut("type", f.type))
                .append(attribut("date_creation", f.creation / 1000)).append("/>");
            return;
        }
        r.append(attribut("groupe", n.compte.id)).append(">");
        for (Noeud enfant : ((Rep) n).enfants) {
            arbre(enfant, r);
        }
        r.append("</repertoire>");
    }

    public static void main(String[] args) throws Exception {
        Serveur serveur = new Serveur((args.length > 1) ? args[1] : "stubs/serveur/demo.xml");
        int port = serveur.demarrer(Integer.parseInt(args[0]));
        System.out.println("Stand-in server at http://127.0.0.1:" + port + "/serveur/parse_requetes.php");
    }
}
