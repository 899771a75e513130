/**
 * Runs compress on its own thread, passing the source path split after four characters and the
 * text of the file name field.
 */
final class RecordLoaderThread extends Thread {
    private CompressForm owner;
    
    RecordLoaderThread(final CompressForm owner) {
        this.owner = owner;
    }
    
    public final void run() {
        owner.compress(CompressForm.getSourcePath(owner).substring(0, 4), CompressForm.getSourcePath(owner).substring(4, CompressForm.getSourcePath(owner).length()), CompressForm.getFileNameField(owner).getString());
    }
}
