/*
 * Answers the reader service's binder requests by passing the held ReaderService to one of two
 * static ReaderService lookups, chosen by mode.
 */
package app.net.quality.parcel;

/**
 * The reader service's binder: mode 1 gives the secondary (local) handler, other modes the default one.
 */
public class RemoteServiceDelegate extends DataStream.BinderStub {
    private final ReaderService service;

    public RemoteServiceDelegate(ReaderService service) {
        this.service = service;
    }

    @Override
    public IRemoteQualityService get(int mode) {
        return mode == 1 ? ReaderService.getLocalReader(service) : ReaderService.getCacheReader(service);
    }
}
