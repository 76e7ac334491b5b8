package jobs;

import java.util.ArrayList;
import java.util.List;

/** Groups background jobs so they can be cancelled together. */
public class JobGroup {
    private final List<Thread> jobs = new ArrayList<>();

    public synchronized void add(Thread job) {
        jobs.add(job);
    }

    /** Stops every running job of the group and forgets them. */
    public synchronized void resetState() {
        for (Thread job : jobs)
            job.interrupt();
        jobs.clear();
    }
}
