/*
 * Quartz never runs two instances of the same job key at once.
 */
package shz.spring.quartz;

import org.quartz.DisallowConcurrentExecution;

@DisallowConcurrentExecution
public class DisallowConcurrentJob extends DefaultJob {
}
