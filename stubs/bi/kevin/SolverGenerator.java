/*
 * Replacement for the solver file generator of the remote Caffe training server's client, which
 * no registry serves. It writes Caffe-style solver text; EC2Comm.trainNet reads it back. Paths are
 * relative to the server's home folder; iteration counts are given later to trainNet.
 */
package bi.kevin;

/**
 * Solver settings: SGD with momentum and weight decay, learning rate base_lr * (1 + gamma * iter)^-power.
 */
public class SolverGenerator {

	private final String solver;

	public SolverGenerator(String trainNet, String testNet, int snapshot, float gamma, float power, float momentum,
			float weightDecay, float baseLr, String remoteDirName) {
		solver = String.join("\n",
				"train_net: \"" + remoteDirName + "/" + trainNet + "\"",
				"test_net: \"" + remoteDirName + "/" + testNet + "\"",
				"base_lr: " + baseLr,
				"momentum: " + momentum,
				"weight_decay: " + weightDecay,
				"lr_policy: \"inv\"",
				"gamma: " + gamma,
				"power: " + power,
				"snapshot: " + snapshot,
				"snapshot_prefix: \"" + remoteDirName + "/snapshot/neural_net\"",
				"solver_mode: CPU");
	}

	public String createSolver() {
		return solver;
	}
}
