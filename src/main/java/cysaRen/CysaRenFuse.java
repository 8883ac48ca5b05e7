package cysaRen;

import fuse.FuseMount;

/**
 * Main class for CysaRen FUSE.
 *
 */
public class CysaRenFuse {

    /**
     * Creates a new instance of CysaRenFuse
     */
    public CysaRenFuse() {
    }

    /**
     * Starts the FUSE virtual filesystem and shows an error if the arguments
     * are incorrect.
     *
     * @param args the command line arguments.
     */
    public static void main(String[] args) throws Exception {


        // Both credentials are required; with fewer than two arguments the process exits with -1
        // before any mount.
        if (args.length < 2) {
            System.out.println("Must specify username and password");
            System.exit(-1);
        }

        // The last two values are the username and password
        String [] fuseArgs = new String[ args.length - 2 ];
        // Everything before the last two arguments goes to FUSE unchanged, so five arguments give
        // three FUSE options.
        System.arraycopy( args, 0, fuseArgs, 0, fuseArgs.length );
        String uname = args[ args.length - 2 ];
        String pass = args[ args.length - 1 ];

        FuseMount.mount(fuseArgs, new CysaRen(uname, pass, CysaRen.SERVEUR_DEFAUT, null), null);
    }

}
