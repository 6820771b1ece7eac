package privedex.iface;

import java.io.FileDescriptor;
import java.io.InputStream;

public interface IResourceManager {
	
	/**
	 * Request InputStream to read resource.
	 * 
	 * @param resName Identifier of a resource, how it is passed to 
	 * hasResource()
	 * 
	 * @return Resource as an InputStream
	 */
	public
	InputStream getResource(String resName);
	
	/**
	 * A descriptor plus the byte window of the resource inside it.
	 */
	public static class ResourceFDBundle {
		/**
		 * Offset and len stay zero, meaning the whole file behind fd is the resource.
		 */
		public ResourceFDBundle(FileDescriptor fd) {
			this.fd = fd;
		}
		
		/**
		 * Offset and len mark where the resource's bytes start and how many there are, since fd
		 * may hold other data.
		 */
		public ResourceFDBundle(FileDescriptor fd, long offset, long len) {
			this.fd	   = fd;
			this.offset	= offset;
			this.len	= len;
		}
		
		public FileDescriptor	fd;
		public long				offset, len;
		/**
		 * What owns fd (a stream or an AssetFileDescriptor); held so that fd is not closed when
		 * the owner is collected while the bundle is in use.
		 */
		public Object			owner;
	}
	
	public
	ResourceFDBundle getResourceFD(String fileName);
	
	/**
	 * Check if there is a resource associated with this reference.
	 * 
	 * Implementation-dependent part here.
	 * e.g. standart implementation referenceToResource is a path to resource
	 * treated as file (or asset) in /assets directory
	 * 
	 * By default the refToResource is just path to a file in the assets
	 * directory
	 * 
	 * @param referenceToResource
	 * @return true if the resource is found, false otherwise
	 */
	public
	boolean hasResource(String referenceToResource);
}
