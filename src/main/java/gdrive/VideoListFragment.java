package gdrive;

/** The Drive file list's video tab: the recorded clips (.mp4). */
public class VideoListFragment extends DriveFileListFragment {
    @Override
    String nameEnding() {
        return ".mp4";
    }
}
