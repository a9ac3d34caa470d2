#version 430 core

// Dust particle update (FlashlightDustRenderer.update). One invocation per particle; the Java side
// dispatches ceil(count / 256) groups of 256 and passes the exact count in uCount.
//
// Particle buffer at binding 0, 12 four-byte words per particle, as allocateDustSlot fills it:
//   0-2   position, camera-relative (word 0 = 1e10 sentinel: never spawned)
//   3-5   drift velocity in blocks/s (random at allocation, vertical component halved)
//   6-8   position of the previous update (word 6 = 1e10 sentinel at allocation)
//   9     age in seconds (0 at allocation)
//   10    lifetime in seconds (0 at allocation)
//   11    per-particle random bits (0 at allocation)

layout(local_size_x = 256) in;

struct Particle {
    float px, py, pz;
    float vx, vy, vz;
    float ox, oy, oz;
    float age;
    float life;
    uint seed;
};

layout(std430, binding = 0) buffer DustParticles {
    Particle particles[];
};

uniform vec3 uCameraMoveDelta;
uniform vec3 uLightOriginCR;
uniform vec3 uLightDir;
uniform float uConeAngleCos;
uniform float uRange;
uniform float uDeltaSeconds;
uniform int uCount;
uniform int uFrameSeed;

const float SENTINEL = 1e9;
// Drift speed scale applied to the stored velocity, and how fast its direction wanders.
const float DRIFT = 0.25;
const float WANDER = 0.6;

uint hash(uint x) {
    x ^= x >> 16; x *= 0x7feb352du;
    x ^= x >> 15; x *= 0x846ca68bu;
    x ^= x >> 16;
    return x;
}

float rnd(inout uint state) {
    state = hash(state + 0x9e3779b9u);
    return float(state >> 8) / 16777216.0;
}

// A point spread evenly over the cone's volume.
vec3 spawnInCone(inout uint state, vec3 dir) {
    vec3 up = abs(dir.y) > 0.999 ? vec3(1.0, 0.0, 0.0) : vec3(0.0, 1.0, 0.0);
    vec3 right = normalize(cross(dir, up));
    vec3 upv = cross(right, dir);
    float cosA = clamp(uConeAngleCos, 0.0, 0.9999);
    float tanA = sqrt(1.0 - cosA * cosA) / cosA;
    // Volume grows with t^2, so t is drawn as the cube root; the disc radius as the square root.
    float t = max(0.3, uRange * pow(rnd(state), 1.0 / 3.0));
    float r = sqrt(rnd(state)) * tanA * t;
    float a = rnd(state) * 6.2831853;
    return uLightOriginCR + dir * t + (right * cos(a) + upv * sin(a)) * r;
}

bool insideCone(vec3 p, vec3 dir) {
    vec3 rel = p - uLightOriginCR;
    float t = dot(rel, dir);
    if (t < 0.0 || t > uRange) return false;
    float len = length(rel);
    // A little slack past the edge so particles are not recycled the moment they touch it.
    return len < 1e-4 || t / len >= uConeAngleCos - 0.02;
}

void main() {
    uint i = gl_GlobalInvocationID.x;
    if (i >= uint(uCount) || i >= uint(particles.length())) return;

    Particle p = particles[i];
    vec3 dir = normalize(uLightDir);
    uint state = hash(i * 747796405u ^ uint(uFrameSeed));
    float dt = uDeltaSeconds;

    vec3 pos = vec3(p.px, p.py, p.pz);
    vec3 vel = vec3(p.vx, p.vy, p.vz);
    bool fresh = p.px >= SENTINEL || p.ox >= SENTINEL;

    // The camera moved by uCameraMoveDelta, so camera-relative positions move the other way,
    // which keeps the motes still in the world.
    if (!fresh) pos -= uCameraMoveDelta;

    p.age += dt;
    bool respawn = fresh || p.age >= p.life || !insideCone(pos, dir);

    if (respawn) {
        pos = spawnInCone(state, dir);
        p.life = 4.0 + rnd(state) * 8.0;
        // First spawn starts part-way through a life, so the motes do not fade in all at once.
        p.age = fresh ? rnd(state) * p.life : 0.0;
        p.seed = hash(state ^ i);
        p.ox = pos.x; p.oy = pos.y; p.oz = pos.z;
    } else {
        p.ox = pos.x; p.oy = pos.y; p.oz = pos.z;
        // Slow wander: the velocity direction turns a little each step, its speed is kept.
        float speed = length(vel);
        vec3 jitter = vec3(rnd(state), rnd(state) * 0.5, rnd(state)) * 2.0 - vec3(1.0, 0.5, 1.0);
        vel = vel + jitter * speed * WANDER * dt;
        float nl = length(vel);
        if (nl > 1e-6) vel *= speed / nl;
        pos += vel * DRIFT * dt;
    }

    p.px = pos.x; p.py = pos.y; p.pz = pos.z;
    p.vx = vel.x; p.vy = vel.y; p.vz = vel.z;
    particles[i] = p;
}
