package unnamed;

/**
 * The image loader EventTracker uses: each load runs on a new ServiceRequest made by
 * RequestFactory. The worker id is not used.
 */
final class TrackFactory extends AbstractImageLoader {

	protected ServiceRequest createWorker(TaskListener listener, long workerId) {
		// A new request per call, so no two loads share a worker.
		return RequestFactory.createRequest(listener, null);
	}
}
