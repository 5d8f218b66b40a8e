/*
 * Runs one ball-game player figure that is stepped by update once per tick. The state field picks
 * a start frame from frameTable and a per-state branch, and the timer gates each frame step. Input
 * arrives as swing plus moveX/moveY; for computer players update replaces it with its own
 * steering. When the shared ball comes into reach, applyHit picks a target angle and elevation and
 * writes a new ball velocity aimed into the other half. The z value -1801680 splits the two
 * halves, and opponent links the two players.
 */
package app;

import app.text.AffineSprite;
import app.text.Camera;
import app.text.GlyphCache;
import app.text.Rope;
import app.text.Vector3;

public class Actor extends Rope {
    /**
     * Start frame index for each state, read by setState; the stored values are relative to 25,
     * and advanceFrame adds kind to them.
     */
    static final short[] frameTable = new short[]{25, 27, 26, 36, 37, 47, 50, 62, 57, 25};
    /**
     * Absolute frame number, kind + index - 25; update recovers the table index as animFrame -
     * kind + 25.
     */
    int animFrame;
    Rope ball;
    AffineSprite shadow;
    boolean computer;
    Actor opponent;
    /**
     * Frame offset into the sheet; the values 25 and 67 also choose the grunt sounds in applyHit.
     */
    int kind;
    /**
     * True when the camera is at most 240 wide; applyHit then narrows the target half-width for a
     * near-side actor.
     */
    boolean compact;
    /**
     * When false, a human player swings automatically once the ball is lined up and close.
     */
    boolean manualHit;
    /**
     * Set in the constructor when the starting z is beyond -1801680; it clamps z in
     * moveByDirection and steers state 9.
     */
    boolean farSide;
    /**
     * Last movement direction, replayed while the actor is off the ground or in frames 41..43.
     */
    int dirX;
    int dirY;
    boolean airborne;
    int skill;
    int lunge;
    int handicap;
    /**
     * Index into frameTable and the switch in update; only 0, 1 and 3 to 9 have behaviour there.
     */
    int state;
    /**
     * Accumulates elapsed in update; each frame step costs 3276 of it.
     */
    int timer;
    /**
     * X band that a computer player returns to while the ball is not approaching; applyHit
     * rewrites it on each hit.
     */
    int lowerBound;
    int upperBound;

    private final void advanceFrame(int index) {
        // If a large backlog remains after paying for one step, it is dropped so frames do not
        // race to catch up. For example, timer 10000 becomes 6724, which is above 6552, so it is
        // reset to 0.
        this.timer -= 3276;
        if (this.timer > 6552) {
            this.timer = 0;
        }

        // Example: kind 67 with index 36 gives frame 78.
        this.animFrame = this.kind + (index - 25);
        if (this.animFrame != this.frame) {
            this.setFrame(this.animFrame);
        }

    }

    private final void tryTransition(int current, int last, int nextState) {
        // Does nothing until one step's worth of time has built up; at frame last it switches to
        // nextState instead of stepping.
        if (this.timer >= 3276) {
            if (current >= last) {
                this.setState(nextState);
            } else {
                this.advanceFrame(current + 1);
            }
        }

    }

    // Plays the hit sound and gives the ball a new velocity aimed into the opposite court
    private final void applyHit(int shot) {
        Vector3 ballVelocity = this.ball.velocity;
        int side = ballVelocity.z;
        int x = this.mapX;
        // An actor near the centre, or one with no handicap and scale of at least 16384, gives the
        // opponent-facing band its full width; otherwise a 65536-wide band is placed randomly
        // around the mirror of x.
        if (x >= -61440 && x <= 61440 || this.handicap <= 0 && this.getScale() >= 16384) {
            this.lowerBound = -114688;
            this.upperBound = 114688;
        } else {
            // Above skill 0, x is clamped first so the band stays closer to the middle.
            if (this.skill > 0) {
                if (x < -61440) {
                    x = -61440;
                } else if (x > 61440) {
                    x = 61440;
                }
            }

            // Example: x 80000 at skill 1 clamps to 61440, so randomRange works around -61440 ±
            // 131072. The result is then limited to -114688..49152, so upperBound never passes
            // 114688.
            this.lowerBound = randomRange(-x - 131072, -x + 131072);
            if (this.lowerBound < -114688) {
                this.lowerBound = -114688;
            } else if (this.lowerBound > 49152) {
                this.lowerBound = 49152;
            }

            this.upperBound = this.lowerBound + 65536;
        }

        if (shot == 0) {
            if (this.kind == 25 && this.getScale() > 16384) {
                this.playSound("grunt_female");
            } else if (this.kind == 67 && this.getScale() > 16384) {
                this.playSound("grunt_male");
            } else {
                this.playSound("hit");
            }

            this.ball.gravityY = -1079566;
            // The z velocity of ±1 keeps the sign of the incoming z and serves as the toss marker
            // that update tests.
            this.ball.setVelocity(0, 539783, side < 0 ? -1 : 1);
            return;
        }

        if (this.getScale() < 16384) {
            this.playSound("bounce");
        } else {
            this.playSound("hit");
        }

        // Skills 0 and 1 use half the gravity that skill 2 uses.
        if (this.skill < 2) {
            this.ball.gravityY = -539783;
        } else {
            this.ball.gravityY = -1079566;
        }

        // Absolute z gap between the ball and the opponent, used as the adjacent side for the
        // angle calculations.
        int depth = this.ball.getMapZ() - this.opponent.getMapZ();
        if (depth < 0) {
            depth = -depth;
        }

        int halfWidth = 180224;
        // The near-side actor (mapZ above -1801680) on a compact screen aims at ±114688 instead of
        // ±180224.
        if (this.compact && this.mapZ > -1801680) {
            halfWidth = 114688;
        }

        int maxAngle = atan2(halfWidth - this.ball.getMapX(), depth);
        int minAngle = atan2(-halfWidth - this.ball.getMapX(), depth);
        // Swapped so that minAngle is never above maxAngle, whatever the sign of the x offsets.
        if (minAngle > maxAngle) {
            int swap = minAngle;
            minAngle = maxAngle;
            maxAngle = swap;
        }

        int angle;
        if (this.computer) {
            int opponentAngle = atan2(this.opponent.getMapX() - this.ball.getMapX(), depth);
            int margin;
            if (this.skill == 0) {
                margin = 91;
            } else if (this.skill == 1) {
                margin = randomRange(182, 455);
            } else {
                margin = randomRange(455, 910);
            }

            // Computer aim avoids the opponent by at least margin, and margin grows with skill. If
            // the opponent sits near one edge, the pick comes from the far side of the opponent.
            if (opponentAngle - minAngle < margin) {
                angle = randomRange(opponentAngle + margin, maxAngle);
            } else if (maxAngle - opponentAngle < margin) {
                angle = randomRange(minAngle, opponentAngle - margin);
            } else {
                // The draw is shortened by 2·margin, and values past opponentAngle - margin are
                // shifted up by 2·margin, which skips a gap around the opponent. Example: margin
                // 91 and opponentAngle 0 turn -90 into 92.
                angle = randomRange(minAngle, maxAngle - (margin << 1));
                if (angle > opponentAngle - margin) {
                    angle += margin << 1;
                }
            }
        } else if (side != 0) {
            // A human returning a moving ball aims by its x offset from the ball, shifted right by
            // 4 and clamped to the target edges.
            angle = this.ball.mapX - this.mapX >> 4;
            if (angle < minAngle) {
                angle = minAngle;
            } else if (angle > maxAngle) {
                angle = maxAngle;
            }
        } else if (this.lunge < 0) {
            angle = minAngle;
        } else if (this.lunge > 0) {
            angle = maxAngle;
        } else {
            angle = 0;
        }

        int netDistance = this.ball.mapZ - -1801680;
        if (netDistance < 0) {
            netDistance = -netDistance;
        }

        // Path length grows with the ball's distance from the dividing z and with how far the ball
        // is below 141960; dividing by cos(angle) lengthens it for angled shots.
        int range = netDistance + 491520 + (141960 - this.ball.mapY << 1);
        int cosAngle = cos(angle);
        int travel = divide(range, cosAngle);
        if (travel < 0) {
            travel = -travel;
        }

        int sinAngle = sin(angle);
        int sideways = mul(sinAngle, travel);
        int targetX = this.ball.mapX + sideways;
        int spread = 0;
        // At skill 0 the absolute angle raises the minimum elevation, so wide shots fly higher.
        if (this.skill == 0) {
            spread = angle;
            if (spread < 0) {
                spread = -spread;
            }
        }

        int minElevation = spread + 1820;
        if (side == 0) {
            minElevation += 455;
        }

        int elevation;
        if (this.computer) {
            elevation = randomRange(minElevation, 2912);
        } else if (shot == 2) {
            elevation = 910;
        } else {
            elevation = randomRange(minElevation, 2912);
        }

        // Follows the projectile range relation speed² = travel·gravity / sin(2·elevation); the
        // long cast keeps the product from overflowing int.
        int speed = sqrt((long) travel * this.ball.gravityY / sin(elevation << 1));
        ballVelocity.y = mul(sin(elevation), speed);
        int horizontal = mul(cos(elevation), speed);
        ballVelocity.x = mul(sinAngle, horizontal);
        int forward = mul(cosAngle, horizontal);
        // Flips the z velocity so the ball always heads into the other half: positive from the far
        // side, negative from the near side.
        if (forward < 0 && this.mapZ < -1801680 || forward > 0 && this.mapZ > -1801680) {
            forward = -forward;
        }

        ballVelocity.z = forward;
    }

    final void startFall() {
        // Gives an upward push and enters state 7, which plays frames 62..66 and then holds.
        this.velocity.y = 269891;
        this.setState(7);
    }

    private final void moveByDirection(int moveX, int moveY, int elapsed) {
        int step;
        // Computer speed per elapsed unit is 4, 5 or 6 by skill, one less with a handicap; humans
        // move at 10.
        if (this.computer) {
            if (this.skill == 0) {
                if (this.handicap > 0) {
                    step = elapsed * 3;
                } else {
                    step = elapsed << 2;
                }
            } else if (this.skill == 1) {
                if (this.handicap > 0) {
                    step = elapsed * 4;
                } else {
                    step = elapsed * 5;
                }
            } else if (this.handicap > 0) {
                step = elapsed * 5;
            } else {
                step = elapsed * 6;
            }
        } else {
            step = elapsed * 10;
        }

        // Direction can only change while on the ground and outside frames 41..43
        if (this.mapY <= 2730 && (this.animFrame < 41 || this.animFrame > 43)) {
            if (moveX < 0) {
                this.dirX = -1;
            } else if (moveX > 0) {
                this.dirX = 1;
            } else {
                this.dirX = 0;
            }

            if (moveY < 0) {
                this.dirY = -1;
            } else if (moveY > 0) {
                this.dirY = 1;
            } else {
                this.dirY = 0;
            }
        } else {
            moveX = this.dirX;
            moveY = this.dirY;
        }

        // X is clamped to ±245760 on both sides, but z is clamped only on the far side, to
        // -2293200..-1834448.
        int x = this.getMapX() + moveX * step;
        int z = this.getMapZ() - moveY * step;
        if (x < -245760) {
            x = -245760;
        }

        if (x > 245760) {
            x = 245760;
        }

        if (this.farSide) {
            if (z > -1834448) {
                z = -1834448;
            } else if (z < -2293200) {
                z = -2293200;
            }
        }

        this.setMap(x, this.getMapY(), z);
        // Draw order is updated only for z moves, so it follows depth.
        if (moveY != 0) {
            this.setZOrder(z);
        }

    }

    public Actor(Camera camera, GlyphCache sheet, int kind, int speed, int x, int y, int z, Rope ball, boolean withShadow) {
        this.ball = ball;
        this.damping = 8192;
        this.computer = false;
        this.kind = kind;
        this.setSheet(sheet, kind);
        // Scale is speed divided by the sheet height for this kind.
        this.setScale(speed / this.getHeight());
        this.setMap(x, y, z);
        this.setZOrder(z);
        camera.insertSorted(this);
        if (z < -1801680) {
            this.farSide = true;
        }

        // The shadow starts as a copy of the actor, has its own slot in the camera's sorted list,
        // and is re-copied at the end of every update.
        if (withShadow) {
            this.shadow = new AffineSprite();
            this.shadow.copyFrom(this);
            camera.insertSorted(this.shadow);
        }

        this.compact = camera.getWidth() <= 240;
    }

    final void startIdle() {
        // Stops z motion and enters state 9, which walks to the serving spot and places the ball.
        this.velocity.z = 0;
        this.setState(9);
    }

    final boolean isStanding() {
        return this.state == 9 || this.state == 5 || this.state == 6;
    }

    final void setState(int newState) {
        this.state = newState;
        this.advanceFrame(frameTable[newState]);
        // Reset after advanceFrame; otherwise its subtraction would leave -3276, and the first
        // frame of the new state would last two steps.
        this.timer = 0;
    }

    final void update(int elapsed, boolean swing, int moveX, int moveY) {
        int reach = 0;
        int lateral = 0;
        int startZ = this.mapZ;
        // The offset is from the ball to a point 163840 above the actor. Its z part, negated on
        // the far side, is positive when the ball lies between the actor and the dividing z.
        this.correction.set(this.mapX, this.mapY + 163840, startZ);
        this.correction.subtract(this.ball.position);
        int distance = this.correction.z;
        if (this.mapZ < -1801680) {
            distance = -distance;
        }

        // A human player with no back input drifts forward until it reaches the baseline
        // area.
        if (!this.computer && moveY != -1 && startZ > -2290470) {
            moveY = 1;
        }

        this.timer += elapsed;
        // Table-relative frame index, comparable with frameTable entries and the numbers in the
        // switch.
        int frameIndex = this.animFrame - this.kind + 25;
        Vector3 ballVelocity = this.ball.velocity;
        int ballDir = ballVelocity.z;
        // The ball is flying towards this player's half of the court
        boolean approaching = (ballDir < 0 && startZ < -1801680 || ballDir > 0 && startZ > -1801680) && !this.airborne;
        if (approaching) {
            // reach estimates the time until the ball covers the z gap, and lateral is the ball's
            // predicted x offset from the actor at that time.
            reach = divide(this.correction.z, ballDir);
            lateral = -this.correction.x + mul(ballVelocity.x, reach);
            if (!this.manualHit && !this.computer && lateral >= -65520 && lateral < 65520) {
                // A z velocity of ±1 is the serve toss marker from applyHit(0); while the ball is
                // still rising the swing is held back.
                if (ballDir == -1 || ballDir == 1) {
                    if (ballVelocity.y > 0) {
                        approaching = false;
                        reach = 327680;
                    } else {
                        reach = 0;
                    }
                }

                // Auto-swing starts only when the ball will arrive within 0..13104 and no swing is
                // already running.
                if (this.state != 4 && reach >= 0 && reach <= 13104) {
                    swing = true;
                }
            }
        }

        boolean inReach = false;
        // A hit needs the ball approaching, in front and falling, and either close in z (54600) or
        // due within this tick.
        if (approaching && distance > 0 && (distance <= 54600 || reach <= elapsed) && ballVelocity.y < 0 && !this.airborne) {
            int maxLateral = 49140;
            // Near the sidelines (|x| above 122880) the lateral tolerance widens from 49140 to
            // 54600.
            if (this.mapX < -122880 || this.mapX > 122880) {
                maxLateral = 54600;
            }

            int absLateral = lateral;
            if (absLateral < 0) {
                absLateral = -absLateral;
            }

            int height = 174720;
            int bottom = this.getMapY();
            int top = bottom + height;
            int ballY = this.ball.getMapY();
            // Except for the toss marker, the ball height is projected forward to arrival time and
            // checked against a window from the actor's feet to 174720 above them.
            if (ballDir < -1 || ballDir > 1) {
                ballY += mul(ballVelocity.y, reach);
            }

            inReach = absLateral <= maxLateral && ballY >= bottom && ballY <= top;
        }

        // Computer players ignore input; this drives them.
        if (this.computer && this.state != 9) {
            moveX = 0;
            moveY = 0;
            swing = false;
            // In state 5 a computer server swings once 32768 of time has passed and the opponent
            // is in state 0.
            if (this.state == 5 && this.timer > 32768 && this.opponent.state == 0) {
                swing = true;
            }

            if (approaching) {
                if (ballDir == -1 || ballDir == 1) {
                    if (ballVelocity.y > 0) {
                        reach = 327680;
                    } else {
                        reach = 0;
                    }
                }

                if (this.state == 4) {
                    // A handicapped computer (handicap above 1) at scale above 16384 does not hit
                    // the tossed ball during its swing.
                    if (inReach && (ballDir == -1 || ballDir == 1) && this.handicap > 1 && this.getScale() > 16384) {
                        inReach = false;
                    }
                } else if (reach >= 0 && reach <= 13104) {
                    this.setState(4);
                }

                // Steers toward the predicted ball x, with a dead zone of ±10920.
                if (lateral < -10920) {
                    moveX = -1;
                } else if (lateral > 10920) {
                    moveX = 1;
                }
            } else {
                // Zero gravity marks the ball placed for a serve by state 9, so the band is
                // recentred to ±32760.
                if (this.ball.gravityY == 0) {
                    this.lowerBound = -32760;
                    this.upperBound = 32760;
                }

                if (this.mapX < this.lowerBound) {
                    moveX = 1;
                } else if (this.mapX > this.upperBound) {
                    moveX = -1;
                }
            }
        }

        if (inReach) {
            // The hit path applies for the toss marker, or for a ball close above and within
            // ±21840 in x during a swing. Any other ball in reach is knocked straight up through
            // applyHit(0) while the actor steps right.
            if (ballDir >= -1 && ballDir <= 1 || this.correction.y <= 10920 && this.state == 4 && this.correction.x >= -21840 && this.correction.x <= 21840) {
                // Only a running swing hits; a tossed ball must also be within 54600 above.
                // Holding swing from frame 40 onward gives shot 2.
                if (this.state == 4 && (ballDir != -1 && ballDir != 1 || this.correction.y <= 54600)) {
                    if (swing && frameIndex >= 40) {
                        this.applyHit(2);
                    } else {
                        this.applyHit(1);
                    }
                }
            } else {
                moveX = 1;
                this.applyHit(0);
            }
        }

        switch (this.state) {
            case 0:
                this.moveByDirection(moveX, moveY, elapsed);
                // Swing or move input is accepted only while mapY is below 16380.
                if (this.mapY < 16380) {
                    if (swing) {
                        this.setState(4);
                        break;
                    }

                    if (moveX == 0 && moveY == 0) {
                        break;
                    }

                    this.setState(1);
                }
                break;
            case 1:
                this.moveByDirection(moveX, moveY, elapsed);
                if (swing) {
                    this.setState(4);
                    break;
                }

                if (moveX == 0 && moveY == 0) {
                    this.setState(3);
                    break;
                }

                // The run loops over frames 27..35, because stepFrame(26) lands on 27.
                if (frameIndex == 35) {
                    this.stepFrame(26);
                    break;
                }

                this.stepFrame(frameIndex);
                break;
            case 3:
                this.moveByDirection(moveX, moveY, elapsed);
                if (swing) {
                    this.setState(4);
                    break;
                }

                this.tryTransition(frameIndex, 36, 0);
                break;
            case 4:
                this.moveByDirection(moveX, moveY, elapsed);
                // At frame 41, holding swing on a real shot makes the actor jump forward with the
                // miss sound.
                if (frameIndex == 41 && this.timer >= 3276 && ballDir != -1 && ballDir != 1 && swing) {
                    this.velocity.y = 539783;
                    this.velocity.z = 134945;
                    this.playSound("miss");
                }

                // Frame 42 is held while mapY is above 32760, and resetting the timer delays the
                // next step until the actor lands.
                if (frameIndex == 42 && this.mapY > 32760) {
                    this.timer = 0;
                    break;
                }

                this.tryTransition(frameIndex, 46, 0);
                break;
            case 5:
                // Serve wait plays up to frame 49; after that any input records lunge and starts
                // the serve in state 6.
                if (frameIndex < 49) {
                    this.stepFrame(frameIndex);
                    break;
                }

                if (!swing && moveX == 0 && moveY == 0) {
                    break;
                }

                this.lunge = moveX;
                this.setState(6);
                break;
            case 6:
                // The serve hit lands on frame 51, and the state returns to 0 after frame 56.
                if (frameIndex == 51 && this.timer >= 3276) {
                    this.applyHit(1);
                }

                this.tryTransition(frameIndex, 56, 0);
                break;
            case 7:
                // States 7 and 8 play up to frames 66 and 61 and then hold there.
                if (frameIndex < 66) {
                    this.stepFrame(frameIndex);
                }
                break;
            case 8:
                if (frameIndex < 61) {
                    this.stepFrame(frameIndex);
                }
                break;
            case 9: {
                // Walk back to the serving spot, then place the ball for the serve
                int x = this.getMapX();
                int z = this.getMapZ();
                int stepX;
                if (x < -32760) {
                    stepX = 1;
                } else if (x > 32760) {
                    stepX = -1;
                } else {
                    stepX = 0;
                }

                int stepZ = 0;
                // Only the far side walks in z, forward until it reaches -2290470; the near side
                // only centres in x.
                if (this.farSide && z > -2290470) {
                    stepZ = 1;
                }

                this.dirX = stepX;
                this.dirY = stepZ;
                if (stepX == 0 && stepZ == 0) {
                    this.airborne = false;
                    this.opponent.airborne = false;
                    int ballZ;
                    int ballX;
                    if (this.farSide) {
                        // The ball is placed 32760 to the side and 16380 toward the dividing z, at
                        // height 131072, with no velocity or gravity until the serve hit.
                        ballZ = z + 16380;
                        ballX = x + 32760;
                    } else {
                        ballZ = z - 16380;
                        ballX = x - 32760;
                    }

                    this.ball.setMap(ballX, 131072, ballZ);
                    this.ball.setVelocity(0, 0, 0);
                    this.ball.gravityY = 0;
                    this.setState(5);
                    break;
                }

                this.moveByDirection(stepX, stepZ, elapsed);
                // Walking uses the same 27..35 frame loop as state 1.
                if (frameIndex >= 35) {
                    this.stepFrame(26);
                    break;
                }

                this.stepFrame(frameIndex);
                break;
            }
            default:
                break;
        }

        // The inherited simulate step runs only while the actor moves faster than 2730 or is above
        // 2730.
        if (this.velocity.approxLength() > 2730 || this.mapY > 2730) {
            super.simulate(elapsed);
        }

        if (this.shadow != null) {
            this.shadow.copyFrom(this);
        }

    }

    private final void stepFrame(int index) {
        // Advances one frame once the timer holds a full 3276 step.
        if (this.timer >= 3276) {
            this.advanceFrame(index + 1);
        }
    }

    final void startRunning() {
        // Gives an upward push and enters state 8, which plays frames 57..61 and then holds.
        this.velocity.y = 539783;
        this.setState(8);
    }
}
