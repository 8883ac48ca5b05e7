/* Stand-in for the FUSE-J API (package fuse), which no registry serves: it mounts for real by
 * handing each kernel call on to jnr-fuse (com.github.serceman:jnr-fuse). */
package fuse;

import java.io.ByteArrayOutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import jnr.ffi.Pointer;
import jnr.ffi.Struct;

import org.apache.commons.logging.Log;

import ru.serce.jnrfuse.ErrorCodes;
import ru.serce.jnrfuse.FuseFillDir;
import ru.serce.jnrfuse.FuseStubFS;
import ru.serce.jnrfuse.struct.FileStat;
import ru.serce.jnrfuse.struct.FuseFileInfo;
import ru.serce.jnrfuse.struct.Statvfs;
import ru.serce.jnrfuse.struct.Timespec;

/**
 * Mounts a Filesystem3.
 */
public class FuseMount {

    /**
     * Mounts fs at the mount point found among args and returns once it is unmounted. "-f" (the
     * process always stays in the foreground) and "-d" (FUSE's debug output) are read; any other
     * option goes to FUSE as it is.
     */
    public static void mount(String[] args, Filesystem3 fs, Log log) throws Exception {
        String mountPoint = null;
        boolean debug = false;
        List<String> options = new ArrayList<String>();
        for (String arg : args) {
            if (arg.equals("-d")) {
                debug = true;
            } else if (arg.startsWith("-")) {
                if (!arg.equals("-f")) {
                    options.add(arg);
                }
            } else {
                mountPoint = arg;
            }
        }
        if (mountPoint == null) {
            throw new IllegalArgumentException("No mount point given");
        }
        new Kernel(fs, log).mount(Paths.get(mountPoint), true, debug, options.toArray(new String[0]));
    }

    /** A Filesystem3 call, returning its positive errno or 0. */
    private interface Call {
        int run() throws Exception;
    }

    /**
     * Turns the kernel's calls into Filesystem3 calls, and their answers into jnr-fuse's
     * negative errno numbers.
     */
    private static class Kernel extends FuseStubFS {

        private static final String USER = "user.";

        private final Filesystem3 fs;
        private final XattrSupport xattr;
        private final Log log;

        /** The objects given to FuseOpenSetter.setFh, by the number handed to the kernel. */
        private final Map<Long, Object> handles = new ConcurrentHashMap<Long, Object>();
        private final AtomicLong nextHandle = new AtomicLong(1);

        Kernel(Filesystem3 fs, Log log) {
            this.fs = fs;
            this.xattr = (fs instanceof XattrSupport) ? (XattrSupport) fs : null;
            this.log = log;
        }

        private int call(String path, Call c) {
            try {
                return -c.run();
            } catch (FuseException e) {
                return -e.errno;
            } catch (BufferOverflowException e) {
                return -ErrorCodes.ERANGE();
            } catch (Throwable e) {
                if (log != null) {
                    log.warn(path, e);
                }
                return -ErrorCodes.EIO();
            }
        }

        /**
         * The name that the filesystem knows: the kernel's extended attributes sit in namespaces,
         * so the filesystem's plain names are shown in "user.".
         */
        private static String plain(String name) {
            return name.startsWith(USER) ? name.substring(USER.length()) : name;
        }

        private Object handle(FuseFileInfo fi) {
            return handles.get(fi.fh.get());
        }

        /** Sets a bit of the fuse_file_info bitfield word (direct_io, keep_cache) that precedes fh. */
        private static void flag(FuseFileInfo fi, int bit, boolean on) {
            Pointer memory = Struct.getMemory(fi);
            long at = fi.fh.offset() - 4;
            int word = memory.getInt(at);
            memory.putInt(at, on ? word | bit : word & ~bit);
        }

        @Override
        public int getattr(String path, FileStat stat) {
            return call(path, () -> fs.getattr(path,
                (inode, mode, nlink, uid, gid, rdev, size, blocks, atime, mtime, ctime) -> {
                    stat.st_ino.set(inode);
                    stat.st_mode.set(mode);
                    stat.st_nlink.set(nlink);
                    stat.st_uid.set(uid);
                    stat.st_gid.set(gid);
                    stat.st_rdev.set(rdev);
                    stat.st_size.set(size);
                    stat.st_blocks.set(blocks);
                    stat.st_atim.tv_sec.set(atime);
                    stat.st_mtim.tv_sec.set(mtime);
                    stat.st_ctim.tv_sec.set(ctime);
                }));
        }

        @Override
        public int readlink(String path, Pointer buf, long size) {
            CharBuffer link = CharBuffer.allocate((int) size);
            int r = call(path, () -> fs.readlink(path, link));
            if (r == 0) {
                byte[] bytes = link.flip().toString().getBytes(StandardCharsets.UTF_8);
                int n = Math.min(bytes.length, (int) size - 1);
                buf.put(0, bytes, 0, n);
                buf.putByte(n, (byte) 0);
            }
            return r;
        }

        @Override
        public int readdir(String path, Pointer buf, FuseFillDir filter, long offset, FuseFileInfo fi) {
            // Only the name reaches the kernel here, with no stat: the inode and mode that getdir
            // gives the filler are dropped. FUSE-J, by contrast, passes them on with each entry.
            // In this stub a listing therefore carries no entry type, and the kernel learns the
            // type only from a later getattr.
            return call(path, () -> fs.getdir(path, (name, inode, mode) -> filter.apply(buf, name, null, 0)));
        }

        @Override
        public int mknod(String path, long mode, long rdev) {
            return call(path, () -> fs.mknod(path, (int) mode, (int) rdev));
        }

        @Override
        public int mkdir(String path, long mode) {
            return call(path, () -> fs.mkdir(path, (int) mode));
        }

        @Override
        public int unlink(String path) {
            return call(path, () -> fs.unlink(path));
        }

        @Override
        public int rmdir(String path) {
            return call(path, () -> fs.rmdir(path));
        }

        @Override
        public int symlink(String oldpath, String newpath) {
            return call(newpath, () -> fs.symlink(oldpath, newpath));
        }

        @Override
        public int rename(String oldpath, String newpath) {
            return call(oldpath, () -> fs.rename(oldpath, newpath));
        }

        @Override
        public int link(String oldpath, String newpath) {
            return call(newpath, () -> fs.link(oldpath, newpath));
        }

        @Override
        public int chmod(String path, long mode) {
            return call(path, () -> fs.chmod(path, (int) mode));
        }

        @Override
        public int chown(String path, long uid, long gid) {
            return call(path, () -> fs.chown(path, (int) uid, (int) gid));
        }

        @Override
        public int truncate(String path, long size) {
            return call(path, () -> fs.truncate(path, size));
        }

        @Override
        public int utimens(String path, Timespec[] timespec) {
            return call(path, () -> fs.utime(path, (int) timespec[0].tv_sec.get(), (int) timespec[1].tv_sec.get()));
        }

        @Override
        public int statfs(String path, Statvfs stbuf) {
            return call(path, () -> fs.statfs((blockSize, blocks, blocksFree, blocksAvail, files, filesFree, namelen) -> {
                stbuf.f_bsize.set(blockSize);
                stbuf.f_frsize.set(blockSize);
                stbuf.f_blocks.set(blocks);
                stbuf.f_bfree.set(blocksFree);
                stbuf.f_bavail.set(blocksAvail < 0 ? blocksFree : blocksAvail);
                stbuf.f_files.set(files);
                stbuf.f_ffree.set(filesFree);
                stbuf.f_namemax.set(namelen);
            }));
        }

        @Override
        public int open(String path, FuseFileInfo fi) {
            return call(path, () -> fs.open(path, fi.flags.get(), new FuseOpenSetter() {
                public void setFh(Object fh) {
                    long number = nextHandle.getAndIncrement();
                    handles.put(number, fh);
                    fi.fh.set(number);
                }

                public void setDirectIO(boolean directIO) {
                    flag(fi, 1, directIO);
                }

                public void setKeepCache(boolean keepCache) {
                    flag(fi, 2, keepCache);
                }
            }));
        }

        @Override
        public int read(String path, Pointer buf, long size, long offset, FuseFileInfo fi) {
            ByteBuffer data = ByteBuffer.allocate((int) size);
            int r = call(path, () -> fs.read(path, handle(fi), data, offset));
            if (r != 0) {
                return r;
            }
            buf.put(0, data.array(), 0, data.position());
            return data.position();
        }

        @Override
        public int write(String path, Pointer buf, long size, long offset, FuseFileInfo fi) {
            byte[] data = new byte[(int) size];
            buf.get(0, data, 0, data.length);
            int r = call(path, () -> fs.write(path, handle(fi), false, ByteBuffer.wrap(data), offset));
            return r != 0 ? r : (int) size;
        }

        @Override
        public int flush(String path, FuseFileInfo fi) {
            return call(path, () -> fs.flush(path, handle(fi)));
        }

        @Override
        public int fsync(String path, int isdatasync, FuseFileInfo fi) {
            return call(path, () -> fs.fsync(path, handle(fi), isdatasync != 0));
        }

        @Override
        public int release(String path, FuseFileInfo fi) {
            return call(path, () -> fs.release(path, handles.remove(fi.fh.get()), fi.flags.get()));
        }

        @Override
        public int getxattr(String path, String name, Pointer value, long size) {
            if (xattr == null) {
                return -ErrorCodes.ENOTSUP();
            }
            if (size == 0) {
                int[] length = new int[1];
                int r = call(path, () -> xattr.getxattrsize(path, plain(name), s -> length[0] = s));
                return r != 0 ? r : length[0];
            }
            ByteBuffer data = ByteBuffer.allocate((int) size);
            int r = call(path, () -> xattr.getxattr(path, plain(name), data));
            if (r != 0) {
                return r;
            }
            value.put(0, data.array(), 0, data.position());
            return data.position();
        }

        @Override
        public int listxattr(String path, Pointer list, long size) {
            if (xattr == null) {
                return -ErrorCodes.ENOTSUP();
            }
            ByteArrayOutputStream names = new ByteArrayOutputStream();
            int r = call(path, () -> xattr.listxattr(path, name -> {
                names.writeBytes((USER + name).getBytes(StandardCharsets.UTF_8));
                names.write(0);
            }));
            if (r != 0 || size == 0) {
                return r != 0 ? r : names.size();
            }
            if (names.size() > size) {
                return -ErrorCodes.ERANGE();
            }
            list.put(0, names.toByteArray(), 0, names.size());
            return names.size();
        }

        @Override
        public int setxattr(String path, String name, Pointer value, long size, int flags) {
            if (xattr == null) {
                return -ErrorCodes.ENOTSUP();
            }
            byte[] data = new byte[(int) size];
            value.get(0, data, 0, data.length);
            return call(path, () -> xattr.setxattr(path, plain(name), ByteBuffer.wrap(data), flags));
        }

        @Override
        public int removexattr(String path, String name) {
            if (xattr == null) {
                return -ErrorCodes.ENOTSUP();
            }
            return call(path, () -> xattr.removexattr(path, plain(name)));
        }
    }
}
