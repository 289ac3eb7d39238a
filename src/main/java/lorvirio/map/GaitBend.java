/*
 * Builds a procedural gait pose. gaitStep is called once per tick with a State holding that tick's
 * movement; it advances the per-player Mem (smoothed speed, step phase, brake timer) and copies
 * the results back into the State. modPose then turns the State into a fresh seven-part Pose. Sim
 * generates States from Input and already runs gaitStep, so its output can go straight to modPose.
 */
package lorvirio.map;

/**
 * 程序化步態：由每 tick 的移動狀態（{@link State}，Locomotion.sample 填入）推進步態記憶
 * （{@link Mem}：平滑速度、步相、急停計時），再組出全身七個部位的姿勢（{@link Pose}）。
 * 角度皆為弧度，位置為模型像素；bend = 手肘/膝蓋彎曲，ank = 腳踝。
 */
final class GaitBend {
    private GaitBend() {}

    /** 部位順序：body, head, torso, right_arm, left_arm, right_leg, left_leg。 */
    static final class Part {
        /**
         * x, y, z are rotations and px, py, pz offsets.
         */
        double x, y, z, px, py, pz, bend, ank;
    }

    static final class Pose {
        final Part[] p = new Part[7];

        Pose() {
            for (int i = 0; i < p.length; i++) p[i] = new Part();
        }
    }

    /** 一個 tick 的移動狀態；vs、brT、brK、ph 由 gaitStep 填入。 */
    static final class State {
        boolean air, airLong, sprint, crouch, holdR, back, rigidLegs;
        double airK, v, dist, land, yawRate, bodyYawRate, curv, strafe;
        int age;
        /** 平滑後速度。 */
        double vs;
        /** 急停後經過的 tick（觸發當 tick 恰為 0；沒有急停時為 BRAKE_LEN 以上）。 */
        double brT = BRAKE_LEN;
        /** 急停強度 0..1，隨 brT 淡出。 */
        double brK;
        /** 步相（弧度）。 */
        double ph;
    }

    /** 每位玩家的步態記憶。 */
    static final class Mem {
        double vs, ph, brT = BRAKE_LEN, brK;
    }

    /** 急停姿勢持續的 tick 數。 */
    static final double BRAKE_LEN = 10;

    static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /** smoothstep：x ≤ e0 → 0，x ≥ e1 → 1。 */
    static double smooth(double e0, double e1, double x) {
        // E.g. smooth(0.15, 0.28, 0.2): t ≈ 0.385, result ≈ 0.33.
        double t = clamp((x - e0) / (e1 - e0), 0, 1);
        return t * t * (3 - 2 * t);
    }

    /** 推進步態記憶，並把 vs、步相、急停寫回 s。 */
    static void gaitStep(Mem m, State s) {
        double prev = m.vs;
        // 加速慢、減速快
        m.vs += (s.v - m.vs) * (s.v > m.vs ? 0.35 : 0.55);
        // 急停：原本在跑，這 tick 幾乎停下（空中不算）
        if (!s.air && prev > 0.15 && s.v < 0.03) {
            m.brT = 0;
            m.brK = smooth(0.15, 0.28, prev);
        } else if (m.brT < BRAKE_LEN) {
            m.brT++;
        }
        // 步幅隨速度變長：走路約 1.6 格一個循環，衝刺約 2.4 格
        double stride = 1.6 + 3.0 * clamp(m.vs - 0.2, 0, 0.3);
        // One full phase cycle per stride of raw distance v; the phase freezes in the air.
        if (!s.air) m.ph = (m.ph + s.v / stride * 2 * Math.PI) % (2 * Math.PI);
        s.vs = m.vs;
        s.ph = m.ph;
        s.brT = m.brT;
        // Fades linearly, e.g. brT 5 gives half of brK.
        s.brK = m.brT < BRAKE_LEN ? m.brK * (1 - m.brT / BRAKE_LEN) : 0;
    }

    /** 由狀態組出姿勢。 */
    static Pose modPose(State s) {
        Pose q = new Pose();
        Part body = q.p[0], head = q.p[1], torso = q.p[2], ra = q.p[3], la = q.p[4], rl = q.p[5], ll = q.p[6];
        // Zero in the air, so the swing terms vanish there.
        double mv = s.air ? 0 : smooth(0.015, 0.06, s.vs);           // 移動權重
        double run = s.sprint ? 1 : smooth(0.2, 0.27, s.vs);          // 跑步權重
        // Backward walking flips the swing sign and which knee bends.
        double dir = s.back ? -1 : 1;
        double sin = Math.sin(s.ph) * dir, cos = Math.cos(s.ph);
        double amp = mv * (0.45 + 0.35 * run) * (s.crouch ? 0.6 : 1);

        // 腿：前後擺動，往前擺時膝蓋彎
        rl.x = amp * sin;
        ll.x = -amp * sin;
        double knee = mv * (0.25 + 0.85 * run);
        rl.bend = knee * Math.max(0, -cos * dir) + 0.05 * mv;
        ll.bend = knee * Math.max(0, cos * dir) + 0.05 * mv;
        rl.z = -0.03 * mv;
        ll.z = 0.03 * mv;
        // 手臂：與同側腿反相，跑步時手肘彎
        ra.x = -amp * 0.8 * sin;
        la.x = amp * 0.8 * sin;
        ra.bend = la.bend = 0.1 + mv * 0.9 * run;
        ra.z = 0.05 + 0.1 * run * mv;
        la.z = -0.05 - 0.1 * run * mv;
        if (s.holdR) {    // 右手拿東西：擺幅小、略向前
            ra.x = -0.3 + ra.x * 0.35;
            ra.bend *= 0.5;
        }
        // 軀幹：跑步前傾、上下起伏、側移時側傾、身體扭轉
        body.x = 0.08 * mv + 0.2 * run * mv + (s.crouch ? 0.5 : 0);
        // |sin| bobs twice per step cycle, once per footfall.
        body.py = -Math.abs(Math.sin(s.ph)) * (0.4 + 0.6 * run) * mv + (s.crouch ? -3.2 : 0);
        body.pz = s.crouch ? 4.0 : 0;
        body.z = clamp(s.strafe * 0.08 * mv - s.curv * 0.006, -0.25, 0.25);
        body.y = 0.12 * amp * sin;
        torso.y = -0.18 * amp * sin;
        torso.x = 0.05 * run * mv;
        // 頭：抵銷身體前傾與轉身，視線保持水平
        head.x = -body.x * 0.7;
        head.y = clamp(-s.yawRate * 0.01 - s.bodyYawRate * 0.004, -0.3, 0.3);

        // Air posture overrides the swing set above; airK goes from 0 while rising to 1 while
        // falling.
        if (s.air) {      // 空中：上升時收腿，下落時伸手平衡
            double k = s.airK;
            rl.x = -0.5 * (1 - k);
            ll.x = 0.2 - 0.4 * k;
            rl.bend = 0.9 * (1 - k) + 0.2;
            ll.bend = 0.3 + 0.4 * k;
            ra.z = 0.2 + 0.4 * k;
            la.z = -0.2 - 0.4 * k;
            ra.x = la.x = -0.3 * k;
            if (s.airLong) {
                ra.x += 0.3 * Math.sin(s.age * 0.6);
                la.x -= 0.3 * Math.sin(s.age * 0.6);
            }
        }
        if (s.land > 0) { // 落地緩衝：下蹲、膝蓋彎、身體前傾
            body.py -= 2.5 * s.land;
            body.x += 0.25 * s.land;
            rl.bend += 0.8 * s.land;
            ll.bend += 0.8 * s.land;
            head.x -= 0.15 * s.land;
        }
        if (s.brK > 0) {  // 急停：身體後仰、前腳撐地
            body.x -= 0.3 * s.brK;
            rl.x -= 0.35 * s.brK;
            ll.x += 0.2 * s.brK;
            ra.x -= 0.4 * s.brK;
            la.x -= 0.4 * s.brK;
        }
        // 腳踝：腳板貼地，蹬地時腳尖下壓
        rl.ank = -rl.x * 0.5 - rl.bend * 0.3 + 0.2 * mv * Math.max(0, sin);
        ll.ank = -ll.x * 0.5 - ll.bend * 0.3 + 0.2 * mv * Math.max(0, -sin);
        // Applied last, after landing and brake adjustments.
        if (s.rigidLegs) {   // 腿部護甲不能彎
            rl.bend = ll.bend = rl.ank = ll.ank = 0;
        }
        return q;
    }

    /** 開發用輸入：目標速度、衝刺、潛行、這幀起跳、側移、轉身（度/tick）、倒退。 */
    record Input(double v, boolean sprint, boolean crouch, boolean jump, double strafe, double turn, boolean back) {}

    /** 開發用的本地模擬器：不需要實體，依輸入推出每 tick 的狀態並已經過 gaitStep。 */
    static final class Sim {
        private final boolean holdR;
        private final Mem mem = new Mem();
        private double v, dist, y, vy, land, yr, yrV;
        private int age, airT;
        private boolean air;

        Sim(boolean holdR, double dist, int age) {
            this.holdR = holdR;
            this.dist = dist;
            this.age = age;
        }

        State next(Input in) {
            State s = new State();
            // A jump starts only from the ground.
            if (in.jump() && !air) {
                air = true;
                vy = 0.42;
                airT = 0;
            }
            if (air) {
                airT++;
                y += vy;
                s.air = true;
                // E.g. vy 0.42 gives 0, vy 0.1 gives 0.25, vy -0.3 or less gives 1.
                s.airK = vy >= 0 ? 0.5 * (1 - clamp(vy / 0.2, 0, 1)) : 0.5 + 0.5 * clamp(-vy / 0.3, 0, 1);
                s.airLong = airT > 12 && vy < 0;
                if (y <= 0) {      // 落地
                    y = 0;
                    air = false;
                    // E.g. landing at vy -0.55 gives 0.5; the larger of old and new is kept, then
                    // it decays by 0.7 per ground tick.
                    land = Math.max(land, clamp((-vy - 0.25) / 0.6, 0, 1));
                }
                // Gravity is applied after the position update, so the first air tick rises the
                // full 0.42.
                vy = (vy - 0.08) * 0.98;
            } else {
                land *= 0.7;
            }
            v += (in.v() - v) * (air ? 0.1 : 0.45);
            dist += v;
            // A damped spring drives the yaw rate toward the input turn.
            yrV = (yrV + (in.turn() - yr) * 0.25) * 0.65;
            yr += yrV;
            s.v = v;
            s.dist = dist;
            // The State gets the current age, then the counter advances.
            s.age = age++;
            s.land = land;
            s.yawRate = yr;
            s.bodyYawRate = in.turn();
            s.curv = air ? 0 : clamp(in.turn(), -30, 30);
            s.sprint = in.sprint();
            s.crouch = in.crouch();
            s.holdR = holdR;
            s.strafe = clamp(in.strafe(), -1, 1);
            s.back = in.back();
            gaitStep(mem, s);
            return s;
        }
    }
}
