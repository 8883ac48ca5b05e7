package cysaRen;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * Graphic login window: asks for the values that the command line left out. "defaut" and
 * "aucun" stand for a value that is not set.
 */
public class CysaRenLogin extends JFrame {

	/**
	 * Public so the caller can read the entered values once send is true; they stay readable after
	 * the window is disposed.
	 */
	public JTextComponent user, pass, mntpoint, serv, proxy, port;

	/** Set by the window's button once the values are entered. */
	public volatile boolean send = false;

	public CysaRenLogin(String dir, String password, String user, String server, String proxy, Integer port)
	{
		super("CysaRen");
		getContentPane().setLayout(new GridLayout(0, 2, 4, 4));
		this.user = champ("Utilisateur", new JTextField(), user, "");
		this.pass = champ("Mot de passe", new JPasswordField(), password, "");
		this.mntpoint = champ("Point de montage", new JTextField(), dir, "");
		this.serv = champ("Serveur", new JTextField(), server, "defaut");
		this.proxy = champ("Proxy", new JTextField(), proxy, "aucun");
		this.port = champ("Port du proxy", new JTextField(), (port == null) ? null : port.toString(), "aucun");
		JButton monter = new JButton("Monter");
		monter.addActionListener(e -> {
			// Set before dispose, and volatile, so a thread polling send sees it and can then read
			// the fields.
			send = true;
			dispose();
		});
		add(new JLabel());
		add(monter);
		// Closing the window ends the whole process, so a caller waiting for send is never left
		// waiting.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pack();
		setVisible(true);
	}

	private JTextComponent champ(String libelle, JTextComponent champ, String valeur, String defaut)
	{
		// Only null falls back to the default; a given empty string shows as empty.
		champ.setText((valeur == null) ? defaut : valeur);
		add(new JLabel(libelle));
		add(champ);
		return champ;
	}
}
