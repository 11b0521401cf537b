package gdrive;

/** The Drive file list's picture tab: the snapshots (.jpg). */
public class PictureListFragment extends DriveFileListFragment {
    @Override
    String nameEnding() {
        return ".jpg";
    }
}
