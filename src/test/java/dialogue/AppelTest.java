/*
 * Starts Serveur from demo.xml on a free port for the whole class. The tests then check Main's
 * printed trees and the server's refusal of a wrong password.
 */
package dialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import donnees.Reponse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import serveur.Serveur;

class AppelTest {

    static Serveur serveur;
    static int port;

    @BeforeAll
    static void demarrer() throws Exception {
        serveur = new Serveur("stubs/serveur/demo.xml");
        port = serveur.demarrer(0);
    }

    @AfterAll
    static void arreter() {
        serveur.arreter();
    }

    @Test
    void mainPrintsTheTreeAndOpensDirectory121() throws Exception {
        PrintStream sortie = System.out;
        ByteArrayOutputStream texte = new ByteArrayOutputStream();
        // Main prints to System.out, so its output is captured here. The original stream is
        // restored in finally, even if main throws.
        System.setOut(new PrintStream(texte, true));
        try {
            Main.main(new String[] {"127.0.0.1", String.valueOf(port)});
        } finally {
            System.setOut(sortie);
        }
        // split gives three parts only when the root directory's header appears twice with text
        // after the second: the text before the first tree, the first tree and the second tree.
        String[] arbres = texte.toString().split("\\(Repertoire\\) idRep: 120");
        assertEquals(3, arbres.length);
        assertTrue(arbres[1].contains("nom: documents derniereModif: ") && arbres[1].contains("droits: 755"));
        assertTrue(arbres[1].contains("nom: bienvenue.txt"));
        assertTrue(arbres[2].contains("idRep: 121") && arbres[2].contains("droits: 777"));
    }

    @Test
    void badPasswordIsRefused() throws Exception {
        Object retour = new Appel(null, "demo", "faux", "http://127.0.0.1:" + port + "/serveur/parse_requetes.php")
                .authentification();
        // On a refusal, authentification returns the reply itself, and 13 is the code the server
        // gives for the wrong password.
        assertEquals(13, ((Reponse) retour).getCode());
    }
}
