package dialogue;

import donnees.Fichier;
import donnees.Quota;
import donnees.R;
import donnees.Reponse;
import donnees.Repertoire;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Client of the remote space's web service (parse_requetes.php). Each call is an HTTP POST of
 * the action, the account and the action's parameters; the server answers in XML with a code,
 * 0 for success, else an errno number.
 */
public class Appel {

	private Proxy proxy;
	private String login;
	private String password;
	private URL url;

	/** Version of the account's tree that this Appel last received; -1 before the first. */
	private long version = -1;

	public Appel(Proxy proxy, String login, String password, String url) throws IOException
	{
		this.proxy = proxy;
		this.login = login;
		this.password = password;
		this.url = new URL(url);
	}

	/**
	 * Sends an action with its parameters, given as name and value pairs, and returns the root
	 * element of the reply.
	 */
	private Element envoyer(String action, Object... parametres) throws IOException
	{
		// The action and the parameter names go in unencoded, so they must already be URL-safe;
		// only values are encoded.
		StringBuilder corps = new StringBuilder("action=" + action);
		corps.append("&login=").append(URLEncoder.encode(login, StandardCharsets.UTF_8));
		corps.append("&password=").append(URLEncoder.encode(password, StandardCharsets.UTF_8));
		// Parameters come as name, value pairs; an odd trailing name is dropped, and a null value
		// is sent as the text "null".
		for (int i = 0; i < parametres.length - 1; i += 2) {
			corps.append("&").append(parametres[i]).append("=")
				.append(URLEncoder.encode(String.valueOf(parametres[i + 1]), StandardCharsets.UTF_8));
		}
		URLConnection connexion = (proxy == null) ? url.openConnection() : url.openConnection(proxy);
		// Asking for output turns the HTTP request into a POST carrying the form body.
		connexion.setDoOutput(true);
		connexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connexion.getOutputStream()) {
			out.write(corps.toString().getBytes(StandardCharsets.UTF_8));
		}
		// An HTTP error status makes getInputStream throw IOException, so callers never parse an
		// error page.
		try (InputStream in = connexion.getInputStream()) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (ParserConfigurationException | SAXException e) {
			// Parse failures become IOException, so callers handle a single exception type.
			throw new IOException("Reponse illisible pour " + action, e);
		}
	}

	private static int code(Element reponse)
	{
		// A reply without a code attribute throws NumberFormatException here, not IOException.
		return Integer.parseInt(reponse.getAttribute("code"));
	}

	private static List<Element> enfants(Element parent)
	{
		List<Element> liste = new ArrayList<Element>();
		// Only element children count; whitespace and text nodes between them are skipped.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				liste.add((Element) n);
			}
		}
		return liste;
	}

	/** The reply's code, and its child elements as named parameters. */
	private static Reponse lire(Element reponse)
	{
		List<Element> parametres = enfants(reponse);
		Reponse r = new Reponse(parametres.size());
		r.setCode(code(reponse));
		for (int i = 0; i < parametres.size(); i++) {
			r.setParam(parametres.get(i).getTagName(), parametres.get(i).getTextContent(), i);
		}
		return r;
	}

	/** The reply's code, the id it names if any, and its date. */
	private static R resultat(Element reponse)
	{
		Reponse r = lire(reponse);
		String id = r.get("id");
		// A reply without id gives 0.
		return new R(r.getCode(), (id == null) ? 0 : Integer.parseInt(id), r.get("date"));
	}

	private static int entier(Element e, String attribut)
	{
		return Integer.parseInt(e.getAttribute(attribut));
	}

	private static Repertoire repertoire(Element e, Repertoire parent)
	{
		// Every numeric attribute must be present; a missing one makes parseInt throw.
		Repertoire rep = new Repertoire(entier(e, "id"), entier(e, "parent"), e.getAttribute("nom"),
				entier(e, "droits"), entier(e, "proprietaire"), e.getAttribute("derniere_modif"),
				entier(e, "groupe"), parent);
		// Any child that is not a fichier is read as a subdirectory, recursively, with rep as its
		// parent.
		for (Element enfant : enfants(e)) {
			if (enfant.getTagName().equals("fichier")) {
				rep.ajouterFichier(new Fichier(entier(enfant, "id"), entier(enfant, "parent"),
						entier(enfant, "taille"), entier(enfant, "proprietaire"), enfant.getAttribute("nom"),
						entier(enfant, "droits"), enfant.getAttribute("type"),
						enfant.getAttribute("date_creation"), enfant.getAttribute("derniere_modif")));
			} else {
				rep.ajouterSousRep(repertoire(enfant, rep));
			}
		}
		return rep;
	}

	/** The group directory's tree, or the server's refusal as a Reponse. */
	private Object arbre(String action) throws IOException
	{
		Element reponse = envoyer(action);
		// A refusal leaves version as it was.
		if (code(reponse) != 0) {
			return lire(reponse);
		}
		version = Long.parseLong(reponse.getAttribute("version"));
		// The first child element is the root directory; a success reply without children throws
		// here.
		return repertoire(enfants(reponse).get(0), null);
	}

	public Object authentification() throws IOException
	{
		return arbre("authentification");
	}

	public Object demanderArb() throws IOException
	{
		return arbre("arborescence");
	}

	/** True when the account's tree changed on the server since this Appel last received it. */
	public boolean besoinMAJ() throws IOException
	{
		Reponse r = lire(envoyer("version"));
		// A refused version request reads as no update needed. Before the first tree, version is
		// -1, so any version the server sends differs.
		return r.getCode() == 0 && Long.parseLong(r.get("version")) != version;
	}

	public int chmodF(int idFichier, int droits) throws IOException
	{
		return code(envoyer("chmodF", "id", idFichier, "droits", droits));
	}

	public int chmodD(int idRep, int droits) throws IOException
	{
		return code(envoyer("chmodD", "id", idRep, "droits", droits));
	}

	public R creerRepertoire(String nom, int idParent, int droits) throws IOException
	{
		return resultat(envoyer("creerRepertoire", "nom", nom, "parent", idParent, "droits", droits));
	}

	public R touchFile(String nom, int idRep, int droits) throws IOException
	{
		return resultat(envoyer("touchFile", "nom", nom, "rep", idRep, "droits", droits));
	}

	public int renommerFichier(int idFichier, String nom) throws IOException
	{
		return code(envoyer("renommerFichier", "id", idFichier, "nom", nom));
	}

	public int deplacerFichier(int idFichier, int idRep) throws IOException
	{
		return code(envoyer("deplacerFichier", "id", idFichier, "rep", idRep));
	}

	public int renommerRepertoire(int idRep, String nom) throws IOException
	{
		return code(envoyer("renommerRepertoire", "id", idRep, "nom", nom));
	}

	public int deplacerRepertoire(int idRep, int idParent) throws IOException
	{
		return code(envoyer("deplacerRepertoire", "id", idRep, "parent", idParent));
	}

	public int supprimerFichier(int idFichier) throws IOException
	{
		return code(envoyer("supprimerFichier", "id", idFichier));
	}

	public int supprimerRepertoire(int idRep) throws IOException
	{
		return code(envoyer("supprimerRepertoire", "id", idRep));
	}

	/** The account's Quota, or the server's refusal as a Reponse. */
	public Object getQuota() throws IOException
	{
		Reponse r = lire(envoyer("quota"));
		if (r.getCode() != 0) {
			return r;
		}
		// Both sizes are ints, so neither can go past 2147483647 bytes.
		return new Quota(Integer.parseInt(r.get("taille")), Integer.parseInt(r.get("taille_max")));
	}

	public int upContenu(int idFichier, ByteArrayOutputStream contenu, String mime) throws IOException
	{
		// Base64 turns every 3 bytes into 4 characters, for example 30 bytes into 40, and URL
		// encoding then enlarges each + / and =.
		return code(envoyer("upContenu", "id", idFichier, "mime", mime,
				"contenu", Base64.getEncoder().encodeToString(contenu.toByteArray())));
	}

	/** Writes the file's content from the server into cheminLocal. */
	public int telechargerFichier(int idFichier, String cheminLocal) throws IOException
	{
		Reponse r = lire(envoyer("telecharger", "id", idFichier));
		if (r.getCode() == 0) {
			// Only a success writes the file, and it replaces any file already at cheminLocal.
			Files.write(Paths.get(cheminLocal), Base64.getDecoder().decode(r.get("contenu")));
		}
		return r.getCode();
	}

	/** R(code, 0, the file's last-modified value), a value that changes at every upload. */
	public R derniereMAJfichier(int idFichier) throws IOException
	{
		return resultat(envoyer("derniereMAJ", "id", idFichier));
	}
}
